/*
 * Checks the main menu: that each entry opens its screen and Back returns to the menu. It also
 * checks the messages shown when a stocktake cannot start, and that logout and exit both end the
 * session.
 */
package com.solvoto.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.LoginResponse
import com.solvoto.app.data.SessionManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuTest : AppTest() {

    private fun back() = Espresso.pressBack()

    @Test
    fun opensEachScreenFromTheMenu() {
        signInToMenu()
        tap("Check Products")
        await("Scan a part barcode")
        back()
        tap("Check Locations")
        await("Scan a bin location")
        back()
        tap("Settings")
        await("COUNT ENTRY")
        back()
        tap("Stocktake")
        await("December 2026 count")
    }

    @Test
    fun saysWhyAStocktakeCannotStart() {
        signInToMenu(site = "MEL2")
        tap("Stocktake")
        await("No stocktake is active at MEL2")
        tap("OK")
        // Pointing ApiClient at another address makes the next call fail, so the screen shows its
        // can't-reach message.
        ApiClient.pointAt("https://127.0.0.1:9/")
        tap("Stocktake")
        await("Can't reach the portal - check wifi and try again.")
        tap("OK")
        ApiClient.pointAt("https://${Portal.address}/")
        // A session whose token is "expired" makes the stocktake start fail, and the app reports
        // that it signed out.
        SessionManager.start(LoginResponse("expired", "sam", false, "Acme Hardware", "MEL2", "Melbourne Store", 0))
        tap("Stocktake")
        await("Signed out")
    }

    @Test
    fun logsOutAndExits() {
        val user = Portal.newUser()
        signInToMenu(user)
        app.onNodeWithContentDescription("Logout").performClick()
        await("Sign in")
        assertFalse(SessionManager.isLoggedIn)
        // Login remembers portal, company and site, so only the username and password are typed
        // again.
        signInAgain(user)
        tap("Exit App")
        assertFalse(SessionManager.isLoggedIn)
        // Exit App both ends the session and finishes the activity.
        assertTrue(app.activity.isFinishing)
    }
}
