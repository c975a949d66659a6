package com.solvoto.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

private class StocktakeScreenPartFocusAction(
    private val currentPart: MutableState<String?>,
    private val partText: MutableState<String>,
    private val scope: CoroutineScope,
    private val binFocus: FocusRequester,
    private val partFocus: FocusRequester,
    private val countFocus: FocusRequester,
    private val currentBin: MutableState<String?>,
    private val countMode: MutableState<CountMode?>,
    private val keyboardController: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        // The part field is refilled with the current part, or an empty string when there is none,
        // before focusForm runs, so the field matches the stored part.
        partText.value = currentPart.value.orEmpty()
        focusForm(
            scope, binFocus, partFocus, countFocus, currentBin, countMode, currentPart,
            keyboardController,
        )
    }
}
