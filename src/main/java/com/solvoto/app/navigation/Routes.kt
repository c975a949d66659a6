/*
 * Holds six fixed route names for navigation as compile-time string constants, each value
 * distinct.
 */
package com.solvoto.app.navigation

object Routes {
    const val LOGIN = "login"
    const val MENU = "menu"
    const val STOCKTAKE = "stocktake"
    const val SETTINGS = "settings"
    const val CHECK_LOCATIONS = "check_locations"
    const val CHECK_PRODUCTS = "check_products"
}
