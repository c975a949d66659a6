package com.solvoto.app.data

/**
 * Holds the signed-in session for the lifetime of the process.
 *
 * Nothing here is persisted to disk: the token only lives in memory.
 */
object SessionManager {

    var authToken: String? = null
        private set

    var userName: String? = null
        private set

    var companyName: String? = null
        private set

    var siteCode: String? = null
        private set

    var siteName: String? = null
        private set

    /** How counts are entered. */
    var countEntry: CountEntry = CountEntry.KEYPAD

    /**
     * The lowest quantity accepted: 1 when the login response asks for it,
     * otherwise 0.
     */
    var minCount: Int = 0

    /**
     * The highest quantity accepted, taken from the login response.
     *
     * A missing, non-positive or below-[minCount] value falls back to
     * [DEFAULT_MAX_COUNT].
     */
    var maxCount: Int = DEFAULT_MAX_COUNT

    /** The stocktake this device is currently counting, once one has been chosen. */
    var activeStocktake: Stocktake? = null

    /**
     * Only the token decides this; the other fields are not checked.
     */
    val isLoggedIn: Boolean
        get() = authToken != null

    /**
     * The site as a single label: the site code, a dash, then the site name —
     * collapsing when the two are the same value or when only one is present.
     */
    val siteLabel: String
        get() {
            val code = siteCode?.trim().orEmpty()
            val name = siteName?.trim().orEmpty()
            return when {
                code.isEmpty() -> name
                name.isEmpty() -> code
                // Example: code "A1" with name "a1" gives "A1", and code "A1" with name "Main"
                // gives "A1 - Main".
                name.equals(code, ignoreCase = true) -> code
                else -> "$code - $name"
            }
        }

    fun start(response: LoginResponse) {
        userName = response.userName
        authToken = response.token
        companyName = response.companyName
        siteCode = response.siteCode
        siteName = response.siteName
        countEntry = CountEntry.of(response.countEntry)
        // Any other value, including null, leaves zero as an accepted count.
        minCount = if (response.minCount == 1) 1 else 0
        // Example: minCount 1 with maxCount 0 or null gives 9999, while maxCount 500 stays 500.
        maxCount = response.maxCount?.takeIf { it >= minCount && it > 0 }
            ?: DEFAULT_MAX_COUNT
        // A stocktake chosen under a previous login is dropped and must be chosen again.
        activeStocktake = null
    }

    /**
     * These are the same values a fresh process starts with.
     */
    fun clear() {
        userName = null
        authToken = null
        companyName = null
        siteCode = null
        siteName = null
        countEntry = CountEntry.KEYPAD
        minCount = 0
        maxCount = DEFAULT_MAX_COUNT
        activeStocktake = null
    }
}

/** The highest quantity accepted when the login response sets no usable limit. */
const val DEFAULT_MAX_COUNT = 9999

/** Title-cases the first character when it is lowercase. */
fun String.capitalizedForDisplay(): String =
    replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
