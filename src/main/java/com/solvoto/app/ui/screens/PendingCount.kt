package com.solvoto.app.ui.screens

import com.solvoto.app.data.RecordedScan

// A count waiting on the user's decision, together with the count already recorded.
private data class PendingCount(
    val bin: String,
    val part: String,
    val description: String?,
    val quantity: Int,
    val existing: RecordedScan,
)
