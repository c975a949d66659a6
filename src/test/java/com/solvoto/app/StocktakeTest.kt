/*
 * Drives the stocktake screen, with a new user for each test: scanning a bin and then parts,
 * saving counts from the keypad or the plus and minus buttons, handling a part counted twice, and
 * changing or voiding counts. Most tests end by comparing the portal's own record of the user's
 * counts, newest first, with what was done on screen.
 */
package com.solvoto.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.solvoto.app.data.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Test

class StocktakeTest : AppTest() {

    /**
     * countEntry decides whether the new user enters counts with the keypad or with buttons.
     */
    private fun openStocktake(countEntry: String = "keypad") {
        signInToMenu(Portal.newUser(countEntry))
        tap("Stocktake")
        await("December 2026 count")
    }

    /**
     * Scanning a part opens the count form; the wait for Save count makes sure the form is there
     * before the quantity is typed.
     */
    private fun count(part: String, quantity: String) {
        scan("Part barcode", part)
        await("Save count")
        app.onNodeWithText("Count").performTextReplacement(quantity)
        tap("Save count")
    }

    /** What the portal replacement holds for this user, asked directly: part and quantity of each count. */
    private fun onPortal() = Portal.request("api/stocktake/${SessionManager.activeStocktake!!.id}/my-scans")
        .getAsJsonArray("scans").map { it.asJsonObject["partBarcode"].asString to it.asJsonObject["quantity"].asInt }

    @Test
    fun countsABinAndPartsOnThePortal() {
        openStocktake()
        // The bin is typed in lower case yet found as A-01-01, so bins match without regard to
        // case.
        scan("Bin location", "a-01-01")
        await("A-01-01 - Aisle A bay 1 shelf 1")
        count("9300001000017", "12")
        await("My counts: 1")
        app.onNodeWithText("Qty 12").assertExists()
        count("9300001000055", "3")
        await("My counts: 2")
        // The portal lists the user's counts newest first.
        assertEquals(listOf("9300001000055" to 3, "9300001000017" to 12), onPortal())
    }

    @Test
    fun refusesUnknownCodesAndCountsOutsideTheLimits() {
        openStocktake()
        scan("Bin location", "Z-99")
        await("\"Z-99\" isn't in the bin locations for this site.")
        scan("Bin location", "DOCK")
        await("Mark bin empty")
        scan("Part barcode", "nope")
        await("\"nope\" isn't in the parts list for this company.")
        // 501 is one above the limit of 500, so the count is refused and nothing reaches the
        // portal.
        count("9300001000024", "501")
        await("A count must be from 0 to 500.")
        assertEquals(emptyList<Pair<String, Int>>(), onPortal())
    }

    @Test
    fun asksWhatToDoWithAPartAlreadyCountedInTheBin() {
        openStocktake()
        scan("Bin location", "B-02-01")
        count("9300001000031", "5")
        await("My counts: 1")
        // The same part in the same bin asks what to do: Add gives 5 + 3 = 8, Replace then sets 2,
        // Cancel keeps 2, and the portal holds a single row.
        count("9300001000031", "3")
        await("Already counted")
        tap("Add")
        await("Added to Flat washer M8: now 8")
        count("9300001000031", "2")
        await("Already counted")
        tap("Replace")
        await("Qty 2")
        count("9300001000031", "4")
        await("Already counted")
        tap("Cancel")
        assertEquals(listOf("9300001000031" to 2), onPortal())
    }

    @Test
    fun changesAndVoidsAPickedCount() {
        openStocktake()
        scan("Bin location", "A-01-02")
        count("9300001000048", "7")
        count("9300001000024", "9")
        await("My counts: 2")
        tap("Qty 7")
        // Tapping a row opens an edit form headed with its bin and the part's code.
        app.onNodeWithText("A-01-02 · WS-8-30").assertExists()
        app.onNodeWithText("Count").performTextReplacement("6")
        tap("Save")
        await("Qty 6")
        tap("Qty 9")
        // Voiding the count of 9 leaves one row, now 6.
        tap("Void")
        await("My counts: 1")
        assertEquals(listOf("9300001000048" to 6), onPortal())
    }

    @Test
    fun countsWithButtonsAndMarksABinEmpty() {
        openStocktake("buttons")
        scan("Bin location", "A-01-01")
        scan("Part barcode", "9300001000017")
        await("Save count")
        // Buttons entry starts at 1; plus twice and minus once gives 1 + 2 - 1 = 2.
        app.onNodeWithContentDescription("Plus").performClick().performClick()
        app.onNodeWithContentDescription("Minus").performClick()
        tap("Save count")
        await("Qty 2")
        scan("Part barcode", "9300001000024")
        await("Save count")
        // Saving without pressing anything keeps the starting value of 1.
        tap("Save count")
        await("Qty 1")
        // Marking the bin empty adds a third count, saved as part EMPTY with quantity 0.
        tap("Mark bin empty")
        await("My counts: 3")
        // The new row is on top, in sight, and the list has room for the two under it.
        listOf("Marked empty", "Qty 1", "Qty 2").forEach { app.onNodeWithText(it).assertIsDisplayed() }
        // My counts covers the user's counts in every bin, so the count in this new bin brings the
        // total to 4.
        scan("Bin location", "A-01-02")
        scan("Part barcode", "9300001000031")
        await("Save count")
        tap("Save count")
        await("My counts: 4")
        app.onNodeWithText("FW-M8").assertIsDisplayed()
        // Newest first: the washer in A-01-02, the empty mark, then the two counts in A-01-01.
        assertEquals(listOf("9300001000031" to 1, "EMPTY" to 0, "9300001000024" to 1, "9300001000017" to 2), onPortal())
    }
}
