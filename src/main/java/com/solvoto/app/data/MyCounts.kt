package com.solvoto.app.data

/**
 * The signed-in counter's own scans: [scans] is the list of recorded scans, [total] the
 * overall count.
 */
data class MyCounts(
    val scans: List<RecordedScan>,
    val total: Int,
)
