package com.solvoto.app.ui.screens

import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

// Moments, in milliseconds between each, at which the keypad is hidden again.
private val KEYPAD_HIDE_BEATS = longArrayOf(
    80L, 100L, 140L, 180L, 250L
)

// Hides the keypad now and once more after each beat, rather than only once.
internal suspend fun SoftwareKeyboardController?.hideWhileTheStepSettles() {
    this?.hide()
    // Five more hides follow the first. The last comes 750 ms in (80+100+140+180+250).
    for (beat in KEYPAD_HIDE_BEATS) {
        delay(beat)
        this?.hide()
    }
}
