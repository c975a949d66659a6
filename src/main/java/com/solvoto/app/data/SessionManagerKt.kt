@file:JvmName("SessionManagerKt")

package com.solvoto.app.data

/** The highest quantity accepted when the login response sets no usable limit. */
const val DEFAULT_MAX_COUNT = 9999

/** Title-cases the first character when it is lowercase. */
fun String.capitalizedForDisplay(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
