package com.solvoto.app.ui.screens

/**
 * A private top-level type, so only code in this file can name it.
 */
private enum class CountMode { COUNT, INCREMENT }
