/*
 * Exercises the Check Products and Check Locations screens against the portal replacement. Each
 * test signs in a fresh user and seeds counts directly on the portal with record. It then scans
 * codes and waits for the text the screen shows in reply.
 */
package com.solvoto.app

import com.solvoto.app.data.SessionManager
import org.junit.Assert.assertNull
import org.junit.Test

class CheckTest : AppTest() {

    /**
     * Posts a count for stocktake st-2026-12 as the signed-in user, straight to the portal without
     * going through the app's screens.
     */
    private fun record(bin: String, part: String, quantity: Int) = Portal.request(
        "api/stocktake/scans",
        """{"stocktakeId":"st-2026-12","deviceId":"t","deviceIdSource":"t","deviceModel":"t",""" +
            """"binLocation":"$bin","partBarcode":"$part","quantity":$quantity}""",
    )

    @Test
    fun checksAProductAndMyCountsOfIt() {
        signInToMenu()
        record("A-01-01", "9300001000017", 4)
        record("B-02-01", "9300001000017", 3)
        tap("Check Products")
        await("Stocktake: December 2026 count")
        // The scanned code ends in CR LF, as a scanner may send it, and the lookup still has to
        // find the part.
        scan("Scan a part barcode", "9300001000017\r\n")
        // Two counts of this part were recorded, 4 and 3, so the summary reads 2 counts of 7
        // items.
        await("Your counts of this part: 2 (7 items)")
        await("Hex bolt M8 x 40")
        await("Bin: B-02-01")
        scan("Scan a part barcode", "0000")
        await("\"0000\" isn't in the parts list for this company.")
    }

    @Test
    fun checksALocationAndMyCountsInIt() {
        signInToMenu()
        // A count with the part EMPTY and quantity 0 is how a bin marked empty is recorded.
        record("DOCK", "EMPTY", 0)
        record("A-01-02", "9300001000024", 1)
        tap("Check Locations")
        scan("Scan a bin location", "DOCK")
        // The DOCK bin has one count, the empty mark, which holds 0 items.
        await("Your counts here: 1 (0 items)")
        await("Marked empty")
        scan("Scan a bin location", "A-01-02")
        await("A-01-02 - Aisle A bay 1 shelf 2")
        await("Part: 9300001000024")
        await("Hex nut M8")
        scan("Scan a bin location", "Z-9")
        await("\"Z-9\" isn't in the bin locations for this site.")
    }

    @Test
    fun withNoActiveStocktakeShowsDescriptionsOnly() {
        // MEL2 has no active stocktake, so parts are still looked up but the session holds no
        // stocktake.
        signInToMenu(site = "MEL2")
        tap("Check Products")
        await("No stocktake active - descriptions only")
        scan("Scan a part barcode", "9300001000031")
        await("Flat washer M8")
        assertNull(SessionManager.activeStocktake)
    }
}
