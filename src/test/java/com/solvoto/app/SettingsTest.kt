package com.solvoto.app

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.CountEntry
import com.solvoto.app.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks the Settings screen: what it shows about the build, the server and the user. It also
 * checks that a change of count entry is saved, is still set after a new sign-in, and still
 * applies on the scanner when the portal cannot be reached.
 */
class SettingsTest : AppTest() {

    @Test
    fun countEntryIsSavedAndFollowsTheUser() {
        val user = Portal.newUser()
        signInToMenu(user)
        tap("Settings")
        await("1.136 (137)")
        await("https://${Portal.address}/")
        // newUser names start with a lower-case letter; the screen shows the name with its first
        // letter in title case.
        await("${user.replaceFirstChar(Char::titlecase)} · Acme Hardware · SYD1 - Sydney Warehouse")
        tap("Buttons")
        await("Saved")
        assertEquals(CountEntry.BUTTONS, SessionManager.countEntry)
        // Goes back from Settings to the menu, where the Logout button is.
        app.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        app.onNodeWithContentDescription("Logout").performClick()
        signInAgain(user)
        // The choice is still BUTTONS after a fresh sign-in as the same user.
        assertEquals(CountEntry.BUTTONS, SessionManager.countEntry)
    }

    @Test
    fun saysWhenTheChoiceCouldNotBeSaved() {
        signInToMenu()
        tap("Settings")
        await("COUNT ENTRY")
        // After this, the save call cannot reach the portal.
        ApiClient.pointAt("https://127.0.0.1:9/")
        tap("Buttons")
        await("Changed on this scanner, but not saved - can't reach the portal.")
        // The choice still applies on this scanner even though it was not saved.
        assertEquals(CountEntry.BUTTONS, SessionManager.countEntry)
    }
}
