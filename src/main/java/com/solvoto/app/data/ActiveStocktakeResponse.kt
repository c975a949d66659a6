package com.solvoto.app.data

/** The open stocktake for the site, if any, along with the site code. */
data class ActiveStocktakeResponse(
    val stocktake: Stocktake?,
    val siteCode: String
)
