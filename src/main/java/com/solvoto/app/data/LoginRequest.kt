/*
 * Groups company, site, username and password as plain strings, none trimmed or checked here.
 */
package com.solvoto.app.data

data class LoginRequest(
    val companyName: String,
    val siteName: String,
    val username: String,
    val password: String,
)
