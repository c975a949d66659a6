package com.solvoto.app.data

/** The versions of this app the server will accept and currently offers. */
data class AppVersion(
    val latest: Int = 0,
    val latestName: String = "",
    val minimum: Int = 0,
    val downloadUrl: String = ""
)
