/*
 * Renders the signed-in main menu: a header with user, company and site plus a logout icon, then
 * tiles and buttons that mostly hand off straight to the caller's navigation callbacks. Stocktake
 * is the exception, because it asks the portal whether a stocktake is active before navigating.
 * attemptStocktake sets isChecking, calls the repository in a coroutine, then either calls
 * onStocktake or fills blockedTitle and blockedMessage. A non-null blockedMessage is what makes
 * the alert dialog appear, and clearing it closes the dialog. MenuButton draws each tile and swaps
 * its icon for a spinner while loading is true.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvoto.app.data.PortalResult
import com.solvoto.app.data.SessionManager
import com.solvoto.app.data.StocktakeRepository
import com.solvoto.app.data.capitalizedForDisplay
import com.solvoto.app.ui.theme.StockAmber40
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError
import com.solvoto.app.ui.theme.StockSteel
import com.solvoto.app.ui.theme.StockSuccess
import kotlinx.coroutines.launch

@Composable
fun MainMenuScreen(
    onStocktake: () -> Unit,
    onCheckProducts: () -> Unit,
    onCheckLocations: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered so one repository instance survives recompositions instead of being rebuilt on
    // every redraw.
    val repository = remember { StocktakeRepository(context) }
    val scope = rememberCoroutineScope()

    // Drives the Stocktake tile's spinner and also blocks repeat requests.
    var isChecking by remember { mutableStateOf(false) }
    // Null means no dialog; any non-null text opens the dialog with this text as its body.
    var blockedMessage by remember { mutableStateOf<String?>(null) }
    // Kept apart from the message because the three portal outcomes pick different titles; every
    // branch sets it before setting the message.
    var blockedTitle by remember { mutableStateOf("Can't start a stocktake") }

    // Gatekeeper for the Stocktake tile: navigation happens only when the portal reports an active
    // stocktake.
    fun attemptStocktake() {
        // Extra taps while a request is in flight are ignored; the flag is cleared on every
        // outcome before branching, so the tile becomes usable again.
        if (isChecking) return
        isChecking = true
        scope.launch {
            // Suspends until the portal answers or the repository reports offline or failure.
            val result = repository.activeStocktake()
            isChecking = false
            when (result) {
                is PortalResult.Ok -> {
                    // Ok with a null value means the portal answered but has no active stocktake,
                    // which is a block rather than an error.
                    if (result.value != null) {
                        onStocktake()
                    } else {
                        blockedTitle = "Can't start a stocktake"
                        // Names the current site code so the user knows where activation is
                        // missing, and reminds them the check screens still work.
                        blockedMessage =
                            "No stocktake is active at ${SessionManager.siteCode}. " +
                                "An administrator needs to activate one on the portal before counting can start.\n\n" +
                                "Check Products and Check Locations still work."
                    }
                }
                is PortalResult.Offline -> {
                    // Offline is reported separately from failure so the user is told to check
                    // connectivity.
                    blockedTitle = "No signal"
                    blockedMessage = "Can't reach the portal - check wifi and try again."
                }
                is PortalResult.Failed -> {
                    // The signedOut flag on a failure switches the title; the portal's own message
                    // is shown as the body.
                    blockedTitle =
                        if (result.signedOut) "Signed out" else "Can't start a stocktake"
                    blockedMessage = result.message
                }
            }
        }
    }

    // Header is a plain coloured Row used as the top bar, with the user's details on the left and
    // logout on the right.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StockBlue40)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight 1 takes all width left after the icon, keeping the logout button pinned
                // to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = SessionManager.userName?.capitalizedForDisplay().orEmpty(),
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Copied into a local so isNullOrBlank can smart-cast it to a non-null String
                    // for Text; a blank or null company hides the line.
                    val company = SessionManager.companyName
                    if (!company.isNullOrBlank()) {
                        Text(
                            text = company,
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 14.sp,
                        )
                    }
                    // siteLabel is used without a null check here, and a blank label simply hides
                    // this line.
                    val site = SessionManager.siteLabel
                    if (site.isNotBlank()) {
                        Text(
                            text = site,
                            color = Color.White.copy(alpha = 0.9f),
                            fontSize = 14.sp,
                        )
                    }
                }
                // Calls onLogout directly with no confirmation step.
                IconButton(onClick = onLogout) {
                    Icon(
                        Icons.AutoMirrored.Filled.ExitToApp,
                        contentDescription = "Logout",
                        tint = Color.White,
                    )
                }
            }
        },
    ) { paddingValues ->
        // Tighten the spacing when the system font is scaled up.
        val fontScale = LocalDensity.current.fontScale
        // For example, fontScale 1.3 gives compact spacing of 8dp between rows, while 1.0 or
        // exactly 1.15 keeps 14dp.
        val compactMenu = fontScale > 1.15f
        val rowSpacing = if (compactMenu) 8.dp else 14.dp

        // Scrolls vertically so the menu stays reachable when large fonts push it past the screen
        // height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(rowSpacing),
        ) {
            // Uses the local gate function rather than onStocktake, and shows the spinner while
            // isChecking is true.
            MenuButton(
                label = "Stocktake",
                icon = Icons.AutoMirrored.Filled.FactCheck,
                color = StockBlue40,
                onClick = ::attemptStocktake,
                modifier = Modifier.fillMaxWidth(),
                loading = isChecking,
            )

            // The two check tiles share one row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile has weight 1, so both split the width left after the 12dp spacer
                // equally.
                MenuButton(
                    label = "Check Products",
                    icon = Icons.Filled.Inventory2,
                    color = StockSuccess,
                    onClick = onCheckProducts,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(12.dp))
                MenuButton(
                    label = "Check Locations",
                    icon = Icons.Filled.LocationOn,
                    color = StockAmber40,
                    onClick = onCheckLocations,
                    modifier = Modifier.weight(1f),
                )
            }

            // Settings is styled as a secondary outlined button, lower in emphasis than the tiles.
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = StockSteel),
            ) {
                Icon(Icons.Filled.Settings, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Settings", fontSize = 14.sp)
            }

            // Adds to the column's spacedBy gap, so Exit sits further apart from the other
            // buttons: 14dp plus 14dp normally, or 8dp plus 6dp in compact mode.
            Spacer(Modifier.height(if (compactMenu) 6.dp else 14.dp))
            // Exit uses the error colour and only calls onExit.
            Button(
                onClick = onExit,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StockError),
            ) {
                Text("Exit App")
            }
        }
    }

    // Read once into a local so the dialog's Text gets a stable non-null String.
    val message = blockedMessage
    if (message != null) {
        // Both dismissing and OK clear only the message; the title stays stale until the next
        // blocked attempt overwrites it.
        AlertDialog(
            onDismissRequest = { blockedMessage = null },
            title = { Text(blockedTitle) },
            text = { Text(message) },
            confirmButton = {
                Button(
                    onClick = { blockedMessage = null },
                    colors = ButtonDefaults.buttonColors(containerColor = StockBlue40),
                ) { Text("OK") }
            },
        )
    }
}

/**
 * Tinted card tile showing an icon or spinner above a centred label.
 */
@Composable
private fun MenuButton(
    label: String,
    icon: ImageVector,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
) {
    // The minimum height lets tiles grow with large text while never dropping below 96dp; the card
    // stays clickable while loading, so repeat taps rely on the caller's own guard.
    Card(
        onClick = onClick,
        modifier = modifier.heightIn(min = 96.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // fillMaxSize stretches the column to the card, so the content is centred within the
        // tile's full height.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The spinner replaces the icon in the same spot, so the label does not move when
            // loading starts.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = color, strokeWidth = 2.dp)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = color)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = label,
                fontWeight = FontWeight.Medium,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
