/*
 * Wires the app's screens into one navigation host that starts at the login route. A successful
 * login starts the session in SessionManager and replaces the login entry with the menu. Every
 * other route is wrapped in RequireSession, which sends the user back to login when no session is
 * active. Sub-screens return by popping the back stack, and logout and exit clear the session
 * first.
 */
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
    NavHost(navController = controller, startDestination = Routes.LOGIN) {
        composable(Routes.LOGIN) {
            // The session must start before navigating, because the menu's RequireSession reads
            // isLoggedIn on its first composition. Popping LOGIN inclusively means back from the
            // menu does not return to the login form.
            LoginScreen(onLoggedIn = { response: LoginResponse ->
                SessionManager.start(response)
                controller.navigate(Routes.MENU) { popUpTo(Routes.LOGIN) { inclusive = true } }
            })
        }

        composable(Routes.MENU) {
            RequireSession(controller) {
                MainMenuScreen(
                    onStocktake = { controller.navigate(Routes.STOCKTAKE) },
                    onCheckProducts = { controller.navigate(Routes.CHECK_PRODUCTS) },
                    onCheckLocations = { controller.navigate(Routes.CHECK_LOCATIONS) },
                    onSettings = { controller.navigate(Routes.SETTINGS) },
                    onLogout = { controller.logOut() },
                    onExit = {
                        SessionManager.clear()
                        onExitApp()
                    }
                )
            }
        }

        composable(Routes.STOCKTAKE) {
            RequireSession(controller) {
                StocktakeScreen(onBack = { controller.popBackStack() })
            }
        }
        composable(Routes.SETTINGS) {
            RequireSession(controller) {
                SettingsScreen(onBack = { controller.popBackStack() })
            }
        }
        composable(Routes.CHECK_PRODUCTS) {
            RequireSession(controller) {
                CheckProductsScreen(onBack = { controller.popBackStack() })
            }
        }
        composable(Routes.CHECK_LOCATIONS) {
            RequireSession(controller) {
                CheckLocationsScreen(onBack = { controller.popBackStack() })
            }
        }
    }
}

/**
 * Clears the session, then goes to login. popUpTo(0) with inclusive removes every entry from the
 * back stack, so back cannot reach a protected screen.
 */
private fun NavHostController.logOut() {
    SessionManager.clear()
    navigate(Routes.LOGIN) {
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
        // Navigating is a side effect, so it runs in LaunchedEffect rather than during
        // composition. The Unit key makes it run once while this branch stays composed.
        LaunchedEffect(Unit) {
            controller.navigate(Routes.LOGIN) { popUpTo(0) { inclusive = true } }
        }
    }
}
