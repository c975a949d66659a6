package com.solvoto.app.data

/**
 * Result of a successful login.
 *
 * [token] is the session token. [countEntry], [minCount] and [maxCount] are optional and
 * default to null when absent.
 */
data class LoginResponse(
    val token: String,
    val userName: String,
    val isAdmin: Boolean,
    val companyName: String,
    val siteCode: String,
    val siteName: String,
    val expiresIn: Long,
    val countEntry: String? = null,
    val minCount: Int? = null,
    val maxCount: Int? = null,
)
