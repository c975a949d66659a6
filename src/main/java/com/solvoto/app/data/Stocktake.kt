package com.solvoto.app.data

/** A stocktake this device can count. */
data class Stocktake(
    val id: String,
    val name: String,
    val status: String
)
