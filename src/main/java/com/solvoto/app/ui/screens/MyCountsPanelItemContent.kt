package com.solvoto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvoto.app.ui.theme.stockAmber40
import com.solvoto.app.ui.theme.stockBlue40
import com.solvoto.app.ui.theme.stockSuccess

/**
 * Draws one row of the counts list. Tapping it hands its scan to onPick, but only while enabled is
 * true.
 */
private class MyCountsPanelItemContent(
    private val items: List<SessionScan>,
    private val enabled: Boolean,
    private val onPick: (SessionScan) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val scan = items[i]
        // A scan with this barcode records the bin as empty.
        val isEmptyMarker = scan.partBarcode == "EMPTY"
        // The empty-marker tint takes precedence over the striping. Otherwise even rows are
        // transparent and odd rows get a faint blue, so index 0 is clear and index 1 is tinted.
        val rowBg = when {
            isEmptyMarker -> stockAmber40.copy(alpha = 0.12f)
            i % 2 == 0 -> Color.Transparent
            else -> stockBlue40.copy(alpha = 0.05f)
        }
        // Keyed on both onPick and scan, so the click handler keeps its identity across
        // recompositions and is rebuilt only when either one changes.
        val pickAction = remember(onPick, scan) { MyCountsPanelPickAction(onPick, scan) }
        Column(
            Modifier
                .fillMaxWidth()
                .background(rowBg)
                .clickable(enabled = enabled, onClick = pickAction)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = scan.binLocation,
                    modifier = Modifier.weight(1f),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (isEmptyMarker) "Empty" else "Qty ${scan.quantity}",
                    color = if (isEmptyMarker) stockAmber40 else stockSuccess,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = if (isEmptyMarker) "Marked empty" else scan.partCode,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                fontSize = 15.sp,
            )
            // The description shows only for real parts and only when non-null, limited to one
            // line.
            scan.partDescription?.takeIf { !isEmptyMarker }?.let { desc ->
                Text(
                    text = desc,
                    color = Color.Gray,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
