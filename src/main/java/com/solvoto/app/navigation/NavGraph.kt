package com.solvoto.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solvoto.app.data.LoginResponse
import com.solvoto.app.data.SessionManager
import com.solvoto.app.ui.screens.CheckLocationsScreen
import com.solvoto.app.ui.screens.CheckProductsScreen
import com.solvoto.app.ui.screens.LoginScreen
import com.solvoto.app.ui.screens.MainMenuScreen
import com.solvoto.app.ui.screens.SettingsScreen
import com.solvoto.app.ui.screens.StocktakeScreen

@Composable
fun StocktakeNavGraph(
    controller: NavHostController = rememberNavController(),
    onExitApp: () -> Unit
) {
    NavHost(navController = controller, startDestination = "login") {
        composable("login") {
            // The session must start before navigating, because the menu's RequireSession checks
            // it on first composition and would otherwise send the user straight back here.
            LoginScreen(onLoggedIn = { response: LoginResponse ->
                SessionManager.start(response)
                controller.navigate("menu") { popUpTo("login") { inclusive = true } }
            })
        }

        composable("menu") {
            RequireSession(controller) {
                MainMenuScreen(
                    onStocktake = { controller.navigate("stocktake") },
                    onCheckProducts = { controller.navigate("check_products") },
                    onCheckLocations = { controller.navigate("check_locations") },
                    onSettings = { controller.navigate("settings") },
                    onLogout = { controller.logOut() },
                    onExit = {
                        SessionManager.clear()
                        onExitApp()
                    }
                )
            }
        }

        composable("stocktake") {
            RequireSession(controller) {
                StocktakeScreen(onBack = { controller.popBackStack() })
            }
        }
        composable("settings") {
            RequireSession(controller) {
                SettingsScreen(onBack = { controller.popBackStack() })
            }
        }
        composable("check_products") {
            RequireSession(controller) {
                CheckProductsScreen(onBack = { controller.popBackStack() })
            }
        }
        composable("check_locations") {
            RequireSession(controller) {
                CheckLocationsScreen(onBack = { controller.popBackStack() })
            }
        }
    }
}

/**
 * Ends the session, then opens login with an emptied back stack, as RequireSession does.
 */
private fun NavHostController.logOut() {
    SessionManager.clear()
    navigate("login") {
        popUpTo(0) { inclusive = true }
    }
}

// Shows the content only for a logged-in session; otherwise returns to the login screen.
@Composable
private fun RequireSession(
    controller: NavHostController,
    content: @Composable () -> Unit
) {
    if (SessionManager.isLoggedIn) {
        content()
    } else {
        // Navigation runs as an effect, not during composition, so it fires once while this branch
        // stays composed rather than on every recomposition.
        LaunchedEffect(Unit) {
            // Clearing the whole back stack keeps Back from reopening a screen that needs the
            // ended session.
            controller.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
}
