/*
 * Covers the login screen: choosing a portal, the https check on Other server, sign-in with good
 * and bad details, leaving a sign-in during its call, the newer-build notice, and going back to
 * login when a screen finds no session. Tests drive the Compose UI through the AppTest helpers.
 * They check the result both on screen and in LoginPreferences or SessionManager.
 */
package com.solvoto.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonParser
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.AuthRepository
import com.solvoto.app.data.LoginPreferences
import com.solvoto.app.data.LoginResult
import com.solvoto.app.data.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {

    @Test
    fun startsOnLoginWithTheChooserThatWantsAPortal() {
        app.onNodeWithText("Choose your portal").assertIsDisplayed()
        app.onNodeWithText("Sign in").assertIsDisplayed()
        // Done is absent until a portal is chosen, so the chooser cannot be closed with nothing
        // picked.
        app.onNodeWithText("Done").assertDoesNotExist()
        tap("United States")
        tap("Done")
        app.onNodeWithText("United States").assertIsDisplayed()
        // Choosing a region stores that portal's address, with its trailing slash.
        assertEquals("https://us.inventory-portal.example/", LoginPreferences.serverUrl(app.activity))
    }

    @Test
    fun otherServerRefusesAnAddressThatIsNotHttps() {
        chooseServer("http://${Portal.address}")
        await("Needs to be an https address")
        // The http address is refused before anything is stored, so no server is remembered.
        assertEquals(null, LoginPreferences.serverUrl(app.activity))
    }

    @Test
    fun signsInAndOpensTheMenu() {
        // sam with counting1 is an account from the portal's data file, not a user made by
        // newUser.
        signIn(user = "sam", password = "counting1")
        await("Check Products")
        app.onNodeWithText("Sam").assertIsDisplayed()
        app.onNodeWithText("Acme Hardware").assertIsDisplayed()
        app.onNodeWithText("SYD1 - Sydney Warehouse").assertIsDisplayed()
        assertEquals("Acme Hardware", LoginPreferences.lastCompany(app.activity))
        assertEquals("https://${Portal.address}/", LoginPreferences.serverUrl(app.activity))
    }

    @Test
    fun showsWhyTheSignInFailed() {
        signIn(user = "sam", password = "wrong")
        await("Invalid company, site, username or password")
        // jo with counting3 is an account the portal reports as switched off, so the message
        // differs from the one for a wrong password.
        app.onNodeWithText("Username").performTextReplacement("jo")
        app.onNodeWithText("Password").performTextReplacement("counting3")
        tap("Sign in")
        await("switched off")
        assertEquals(null, SessionManager.authToken)
    }

    @Test
    fun aSignInLeftDuringTheCallStopsWithoutAResult() {
        // This test calls AuthRepository without the screens, so it points ApiClient at the portal
        // itself.
        ApiClient.pointAt("https://${Portal.address}/")
        var result: LoginResult? = null
        // The call is queued on the main looper, so the sign-in is waiting on it when it is left.
        val signIn = CoroutineScope(Dispatchers.Unconfined).launch {
            // With Unconfined, the launch runs on this thread up to its first suspension, the HTTP
            // call, and then returns here.
            result = AuthRepository(app.activity).login("Acme Hardware", "SYD1", "sam", "counting1")
        }
        // The call is cancelled before the main looper runs it, so login never returns and result
        // stays null.
        signIn.cancel()
        assertEquals(null, result)
    }

    @Test
    fun tellsOfANewerBuild() {
        Portal.edit {
            // latest 138 is above the app's own build 137, so the notice with the download address
            // is shown.
            add("appVersion", JsonParser.parseString("""{"latest":138,"latestName":"1.137","minimum":120,"downloadUrl":"https://get.example/1.137"}"""))
        }
        try {
            chooseServer()
            await("Version 1.137 is available at https://get.example/1.137")
        } finally {
            // add on an existing key replaces its value, which puts back the version entry so that
            // later tests see no notice.
            Portal.edit { add("appVersion", JsonParser.parseString("""{"latest":137,"latestName":"1.136","minimum":120}""")) }
        }
    }

    @Test
    fun aScreenThatNeedsASessionGoesBackToLogin() {
        signInToMenu()
        // Clearing the session while the menu is open stands for a session that is gone by the
        // time the next screen opens.
        SessionManager.clear()
        tap("Settings")
        await("Sign in")
        app.onNodeWithText("Company").assertIsDisplayed()
    }
}
