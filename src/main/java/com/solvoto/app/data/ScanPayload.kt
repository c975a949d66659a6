package com.solvoto.app.data

/** The scan being submitted to the server. */
data class ScanPayload(
    val stocktakeId: String,
    val deviceId: String,
    val deviceIdSource: String,
    val deviceModel: String,
    val binLocation: String,
    val partBarcode: String,
    val quantity: Int
)
