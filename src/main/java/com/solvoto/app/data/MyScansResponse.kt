package com.solvoto.app.data

/**
 * The signed-in counter's own scans: [scans] is the list of recorded scans, [total] the
 * overall count when provided.
 */
data class MyScansResponse(
    val scans: List<RecordedScan>,
    val total: Int?,
)
