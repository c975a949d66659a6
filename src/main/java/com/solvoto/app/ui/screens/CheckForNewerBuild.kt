package com.solvoto.app.ui.screens

import androidx.compose.runtime.MutableState
import com.solvoto.app.data.AppVersion

internal suspend fun checkForNewerBuild(update: MutableState<AppVersion?>) {
    // Overwrites any earlier value on every call, including with null.
    update.value = newerBuild()
}
