package com.solvoto.app.ui.screens

private class MyCountsPanelKeyLambda(
    private val key: (Int, SessionScan) -> Any,
    private val items: List<SessionScan>,
) : (Int) -> Any {
    /**
     * Passes both the index and the scan at it to key; an index outside items throws.
     */
    override fun invoke(i: Int) = key(i, items[i])
}
