package com.solvoto.app.ui.screens

/**
 * Every index maps to null, so all rows share one content type.
 */
private class MyCountsPanelContentTypeLambda(
    private val items: List<SessionScan>,
) : (Int) -> Any? {
    // Items have no content type; the lookup still checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
