package com.solvoto.app.data

import android.content.Context

/**
 * What the login dialog remembers between launches: company, site and the
 * server choice.
 *
 * The server choice is stored under one key, either as a region name or as a
 * custom server URL, told apart by the URL's http scheme.
 */
object LoginPreferences {

    private const val FILE = "stocktake.login"
    private const val KEY_COMPANY = "companyName"
    private const val KEY_SITE = "siteName"
    /**
     * Holds either a Region name or a custom https URL, never both.
     */
    private const val KEY_REGION = "region"

    fun lastCompany(context: Context): String =
        prefs(context).getString(KEY_COMPANY, "").orEmpty()

    fun lastSite(context: Context): String =
        prefs(context).getString(KEY_SITE, "").orEmpty()

    fun remember(context: Context, companyName: String, siteName: String) {
        prefs(context).edit()
            .putString(KEY_COMPANY, companyName.trim())
            .putString(KEY_SITE, siteName.trim())
            .apply()
    }

    /**
     * A stored custom URL matches no entry name, so this yields null.
     */
    fun region(context: Context): Region? =
        prefs(context).getString(KEY_REGION, null)
            ?.let { name -> Region.entries.firstOrNull { it.name == name } }

    /** The custom server address, or null when none is stored. */
    fun customServer(context: Context): String? =
        prefs(context).getString(KEY_REGION, null)?.takeIf { it.startsWith("http", ignoreCase = true) }

    /** What to call, whichever route it came by. */
    fun serverUrl(context: Context): String? =
        customServer(context) ?: region(context)?.baseUrl

    /**
     * Turns a typed server address into a base URL. Forgiving of whitespace,
     * a missing scheme and a missing trailing slash, strict about anything else:
     * only https, and the host must contain a dot.
     *
     * Returns null when it cannot be made sense of.
     */
    fun normaliseUrl(raw: String): String? {
        // Strips inner whitespace too: " a .b " becomes "a.b".
        val trimmed = raw.trim().replace(Regex("\\s"), "")
        if (trimmed.isEmpty()) return null
        val withScheme = if (trimmed.startsWith("http", ignoreCase = true)) trimmed
        else "https://$trimmed"
        if (!withScheme.startsWith("https://", ignoreCase = true)) return null
        val host = withScheme.removePrefix("https://").substringBefore('/')
        if (host.isEmpty() || !host.contains('.')) return null
        return if (withScheme.endsWith("/")) withScheme else "$withScheme/"
    }

    /** Stores the region and forgets the remembered company and site. */
    fun setRegion(context: Context, region: Region) {
        // Company and site are cleared on every server change.
        prefs(context).edit()
            .putString(KEY_REGION, region.name)
            .remove(KEY_COMPANY)
            .remove(KEY_SITE)
            .apply()
    }

    /**
     * Points the app at a custom server instead of a built-in region. Stored as
     * a normalised URL under the region key, so [region] finds nothing; the
     * remembered company and site are forgotten.
     */
    fun setCustomServer(context: Context, url: String) {
        // An address normaliseUrl rejects stores null, which SharedPreferences treats as removal,
        // so serverUrl then returns null.
        prefs(context).edit()
            .putString(KEY_REGION, normaliseUrl(url))
            .remove(KEY_COMPANY)
            .remove(KEY_SITE)
            .apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
