package com.solvoto.app.data

import android.content.Context
import java.io.IOException
import org.json.JSONObject
import retrofit2.HttpException

// The id of a recorded count; a count without one is an error here.
val RecordedScan.scanId: String
    get() = checkNotNull(id) { "Count has no id - the repository should have refused it" }

/**
 * Thin layer over the portal API. Exceptions are turned into results here
 * so nothing above this has to deal in retrofit plumbing.
 */
class StocktakeRepository(context: Context) {

    /**
     * The application context is kept so a short-lived Context passed in is not retained.
     */
    private val appContext = context.applicationContext

    // --- stocktake -------------------------------------------------------

    suspend fun activeStocktake(): PortalResult<Stocktake?> = call {
        val result = ApiClient.api.activeStocktake(auth()).stocktake
        // A null result is stored too, so a site with no active stocktake clears the cached one.
        SessionManager.activeStocktake = result
        result
    }

    // --- lookups ---------------------------------------------------------

    suspend fun findPart(barcode: String): PortalResult<Part?> = callAllowing404 {
        ApiClient.api.findPart(auth(), barcode).part
    }

    suspend fun findLocation(code: String): PortalResult<BinLocation?> = callAllowing404 {
        ApiClient.api.findLocation(auth(), code).location
    }

    // --- scans -----------------------------------------------------------

    suspend fun submitScan(
        stocktakeId: String,
        binLocation: String,
        partBarcode: String,
        quantity: Int,
    ): PortalResult<RecordedScan> = call {
        val identity = DeviceIdentifier.resolve(appContext)
        val res = ApiClient.api.submitScan(
            auth(),
            ScanPayload(
                stocktakeId,
                identity.id,
                identity.source,
                identity.model,
                binLocation,
                partBarcode,
                quantity,
            ),
        )
        // A scan with no id throws here, and call() turns that into the outdated-portal message.
        res.scan.orRefuse()
    }

    suspend fun replaceScan(scanId: String, quantity: Int): PortalResult<RecordedScan> = call {
        ApiClient.api.replaceScan(auth(), scanId, QuantityPayload(quantity)).scan.orRefuse()
    }

    suspend fun voidScan(scanId: String): PortalResult<RecordedScan> = call {
        ApiClient.api.voidScan(auth(), scanId).scan
    }

    suspend fun myScansOfPart(stocktakeId: String, partBarcode: String): PortalResult<List<RecordedScan>> = call {
        ApiClient.api.myScansOfPart(auth(), stocktakeId, partBarcode).scans
    }

    suspend fun myScansInBin(stocktakeId: String, binLocation: String): PortalResult<List<RecordedScan>> = call {
        ApiClient.api.myScansInBin(auth(), stocktakeId, binLocation).scans
            .filter { it.id != null } // only rows the portal gave an id
    }

    suspend fun myRecentScans(stocktakeId: String): PortalResult<MyCounts> = call {
        val res = ApiClient.api.myRecentScans(auth(), stocktakeId)
        // For example, if 3 rows come back and total is absent, the count is 3.
        val scans = res.scans.filter { it.id != null }
        // prefer the portal's own total, fall back to the rows returned
        MyCounts(scans, res.total ?: scans.size)
    }

    // --- site preference -------------------------------------------------

    suspend fun setCountEntry(mode: CountEntry): PortalResult<CountEntry> = call {
        // Any mode other than BUTTONS goes out as "keypad". The returned mode is parsed from the
        // portal's reply.
        val wire = if (mode == CountEntry.BUTTONS) "buttons" else "keypad"
        CountEntry.of(ApiClient.api.setCountEntry(auth(), CountEntryPayload(wire)).countEntry)
    }

    // --- helpers ---------------------------------------------------------

    private fun auth(): String = ApiClient.bearer(SessionManager.authToken ?: "")

    // a successful reply without an id means an old portal answered - take
    // the data plainly instead and every follow-up quietly breaks
    private fun RecordedScan.orRefuse(): RecordedScan {
        if (id == null) throw OutdatedPortalException()
        return this
    }

    /**
     * Catch order matters. IOException (no connection) becomes Offline, and
     * OutdatedPortalException is caught before the generic Exception so its specific message wins.
     */
    private suspend fun <T> call(block: suspend () -> T): PortalResult<T> =
        try {
            PortalResult.Ok(block())
        } catch (e: IOException) {
            PortalResult.Offline
        } catch (e: HttpException) {
            // The flag is true only for 401, so callers can tell an expired session from other
            // HTTP failures.
            PortalResult.Failed(describe(e), e.code() == 401)
        } catch (e: OutdatedPortalException) {
            PortalResult.Failed("The portal is older than this app - ask an admin to update it")
        } catch (e: Exception) {
            PortalResult.Failed("Something went wrong talking to the portal")
        }

    // a 404 here is a normal answer (nothing found), not an error
    private suspend fun <T> callAllowing404(block: suspend () -> T): PortalResult<T?> =
        try {
            PortalResult.Ok(block())
        } catch (e: IOException) {
            PortalResult.Offline
        } catch (e: HttpException) {
            // Only 404 becomes Ok(null). Every other status is still a failure.
            if (e.code() == 404) PortalResult.Ok(null)
            else PortalResult.Failed(describe(e), e.code() == 401)
        } catch (e: Exception) {
            PortalResult.Failed("Something went wrong talking to the portal")
        }

    /** Prefer the portal's own error message over a status code. */
    private fun errorFrom(e: HttpException): String? = try {
        // Any failure to read or parse the body, or a blank "error" field, yields null, so
        // describe() falls back to the status text.
        val body = e.response()?.errorBody()?.string()
        body?.let { JSONObject(it).optString("error") }?.takeIf { it.isNotBlank() }
    } catch (e: Throwable) {
        null
    }

    private fun describe(e: HttpException): String {
        // The portal's own error text wins over the status mapping, even for 401.
        errorFrom(e)?.let { return it }
        return when (e.code()) {
            403 -> "Not allowed for this site"
            409 -> "This stocktake is no longer active"
            401 -> "Session expired - please log in again"
            else -> "Portal error ${e.code()}"
        }
    }
}
