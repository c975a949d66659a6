package com.solvoto.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

private class StocktakeScreenBinFocusAction(
    private val currentBin: MutableState<String?>,
    private val binText: MutableState<String>,
    private val scope: CoroutineScope,
    private val binFocus: FocusRequester,
    private val partFocus: FocusRequester,
    private val countFocus: FocusRequester,
    private val countMode: MutableState<CountMode?>,
    private val currentPart: MutableState<String?>,
    private val keyboardController: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        // The bin field is refilled with the current bin, or an empty string when there is none,
        // before focusForm runs, so the field matches the stored bin.
        binText.value = currentBin.value.orEmpty()
        focusForm(
            scope, binFocus, partFocus, countFocus, currentBin, countMode, currentPart,
            keyboardController,
        )
    }
}
