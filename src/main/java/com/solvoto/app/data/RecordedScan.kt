package com.solvoto.app.data

/** A scan that has been saved on the server. */
data class RecordedScan(
    val id: String?,
    val binLocation: String,
    val partBarcode: String,
    val partNumber: String?,
    val partDescription: String?,
    val quantity: Int,
    val username: String,
    val recordedAt: String
)
