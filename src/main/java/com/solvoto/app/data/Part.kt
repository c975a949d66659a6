/*
 * Holds one part's barcode and description; the number may be omitted.
 */
package com.solvoto.app.data

data class Part(val barcode: String, val description: String, val number: String = "")
