package com.solvoto.app.ui.screens

import androidx.compose.runtime.MutableState
import com.solvoto.app.BuildConfig
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.AppVersion
import java.io.IOException

internal suspend fun checkForNewerBuild(update: MutableState<AppVersion?>) {
    // Overwrites any earlier value on every call, including with null.
    update.value = newerBuild()
}

// The build the portal offers when it is newer than this one; null when it is not, or when the
// portal can't be reached.
internal suspend fun newerBuild(): AppVersion? = try {
    val response = ApiClient.api.appVersion()
    response.body()?.takeIf { response.isSuccessful && it.latest > BuildConfig.VERSION_CODE }
} catch (e: IOException) {
    null
}
