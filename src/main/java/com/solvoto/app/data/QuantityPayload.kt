package com.solvoto.app.data

/** Body for a quantity update. */
data class QuantityPayload(val quantity: Int)
