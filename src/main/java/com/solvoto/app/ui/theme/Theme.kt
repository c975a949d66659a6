/*
 * Picks the Material 3 colour scheme for the app and wraps the given content in it. With
 * dynamicColor on and Android 12 (API S) or later, the platform's dynamic light or dark scheme is
 * used. Otherwise a light or dark base scheme is used, with the stock colours set on it.
 */
package com.solvoto.app.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
fun StocktakeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic schemes exist only from API S, so on older devices the fixed schemes apply even
        // when dynamicColor is true.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (darkTheme) dynamicDarkColorScheme(LocalContext.current) else dynamicLightColorScheme(LocalContext.current)
        // Dark and light set the same four stock colours, so only the roles not set here change
        // with the theme.
        darkTheme -> darkColorScheme(primary = StockBlue40, secondary = StockSteel, tertiary = StockAmber40, error = StockError)
        else -> lightColorScheme(primary = StockBlue40, secondary = StockSteel, tertiary = StockAmber40, error = StockError)
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
