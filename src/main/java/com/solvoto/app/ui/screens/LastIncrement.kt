package com.solvoto.app.ui.screens

// The last increment made, by the id of the recorded count it produced.
private data class LastIncrement(val scanId: String, val partBarcode: String, val description: String?)
