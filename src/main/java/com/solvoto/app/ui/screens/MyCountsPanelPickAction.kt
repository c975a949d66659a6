package com.solvoto.app.ui.screens

/**
 * Binds one scan to the pick callback, giving each row its own click handler.
 */
internal class MyCountsPanelPickAction(
    private val onPick: (SessionScan) -> Unit,
    private val scan: SessionScan,
) : () -> Unit {
    override fun invoke() = onPick(scan)
}
