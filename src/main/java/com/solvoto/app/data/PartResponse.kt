package com.solvoto.app.data

/**
 * Wrapper around a single [Part].
 */
data class PartResponse(val part: Part)
