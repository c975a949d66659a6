package com.solvoto.app.data

import androidx.annotation.DrawableRes
import com.solvoto.app.R

/**
 * The site the app talks to. Only the host differs between regions.
 */
enum class Region(
    val label: String,
    /** Base URL including scheme. Must end with a '/'. */
    val baseUrl: String,
    /** Flag shown next to the label. */
    @DrawableRes val flagRes: Int
) {
    /**
     * Base URLs end in '/' so Retrofit resolves relative paths such as "api/login" under the host
     * instead of replacing the last segment.
     */
    AUSTRALIA("Australia", "https://au.inventory-portal.example/", R.drawable.flag_au),
    UNITED_STATES("United States", "https://us.inventory-portal.example/", R.drawable.flag_us);

    /** Host without scheme or trailing slash. */
    val host: String
        get() = baseUrl.removePrefix("https://").removePrefix("http://").trimEnd('/')

    /**
     * Matching is by exact string, so a production URL without the trailing slash would match no
     * region and make override non-null.
     */
    companion object {
        /** The region whose base URL is the production one, or Australia when none matches. */
        val default: Region
            get() = entries.firstOrNull { it.baseUrl == "https://au.inventory-portal.example/" } ?: AUSTRALIA

        /** The production base URL when it matches no region, otherwise null. */
        val override: String?
            get() = "https://au.inventory-portal.example/".takeIf { entries.none { r -> r.baseUrl == it } }
    }
}
