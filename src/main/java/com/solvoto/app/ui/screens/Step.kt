package com.solvoto.app.ui.screens

/**
 * Declaration order sets ordinal and compareTo, so BIN < PART < COUNT.
 */
private enum class Step { BIN, PART, COUNT }
