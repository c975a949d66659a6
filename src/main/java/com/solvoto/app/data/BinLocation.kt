package com.solvoto.app.data

/** A bin location of the site, by its code. */
data class BinLocation(val code: String, val description: String)
