/*
 * Keeps the main menu's fixed composable contents as shared values: a white logout icon and three
 * labels. The labels take RowScope receivers, so they fit Row-based content slots, such as a
 * material3 Button's, where icon, 8 dp gap and text lay out left to right.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvoto.app.ui.theme.StockSteel

object ComposableSingletonsMainMenuScreen {

    /**
     * The tint is hard-coded white, so it ignores the surrounding content color.
     */
    internal val logoutIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Logout,
            contentDescription = "Log out",
            tint = Color.White
        )
    }

    /**
     * The icon needs no description because the text beside it reads "Settings"; StockSteel tints
     * only the icon, and the text keeps the inherited content color.
     */
    internal val settingsLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.Settings,
            contentDescription = null,
            tint = StockSteel
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Settings",
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Unlike the settings label, this one forces white on both icon and text and uses 16 sp
     * instead of 15.
     */
    internal val exitLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.PowerSettingsNew,
            contentDescription = null,
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Exit",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * It sets no style, so the text takes its color and typography from the enclosing slot.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(
            "OK"
        )
    }
}
