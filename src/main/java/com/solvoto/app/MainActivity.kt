/*
 * Starts resolving the device identity in a coroutine tied to the activity's lifecycle, then sets
 * the Compose content: a fixed light theme around a full-screen surface that hosts the navigation
 * graph.
 */
package com.solvoto.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.solvoto.app.data.DeviceIdentifier
import com.solvoto.app.navigation.StocktakeNavGraph
import com.solvoto.app.ui.theme.StocktakeTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Resolve the device identity in the background as soon as possible.
        lifecycleScope.launch { DeviceIdentifier.resolve(applicationContext) }

        // The launch above is not awaited, so the UI is built while the identity is still
        // resolving.
        setContent {
            // Always the light theme, without dynamic colour.
            StocktakeTheme(darkTheme = false, dynamicColor = false) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Leaving the graph finishes this activity.
                    StocktakeNavGraph(onExitApp = { finish() })
                }
            }
        }
    }
}
