package com.solvoto.app.data

// The part number when it says something the barcode does not, otherwise the barcode.
val Part.code: String
    get() = if (number.isBlank() || number.equals(barcode, ignoreCase = true)) {
        barcode
    } else {
        number
    }

/**
 * Yields "A1 - Aisle one" when the description adds something, but only "A1" when it is blank or
 * repeats the code.
 */
val BinLocation.label: String
    get() = if (nameAddsSomething(code, description)) "$code - $description" else code

// Is this name worth showing beside the code?
internal fun nameAddsSomething(code: String, description: String?): Boolean =
    !description.isNullOrBlank() && !description.equals(code, ignoreCase = true)
