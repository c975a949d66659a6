package com.solvoto.app.ui.screens

// One count made in this session.
private data class SessionScan(
    val id: String,
    val binLocation: String,
    val partBarcode: String,
    val partCode: String,
    val partDescription: String?,
    val quantity: Int
)
