/*
 * Holds three fixed icon lambdas (back, search and clear) in a singleton object, so callers can
 * pass the same composable value as an icon slot wherever it is needed.
 */
package com.solvoto.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsCheckScreens {

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and "Back" gives screen
     * readers a label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
        )
    }

    /**
     * A null description marks the search icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Search,
            contentDescription = null
        )
    }

    internal val clearIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Clear"
        )
    }
}
