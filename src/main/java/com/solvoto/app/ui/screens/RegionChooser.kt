/*
 * Draws the portal choice as Compose UI. RegionChooser shows one card per Region plus an "Other
 * server" card, and RegionBadge shows the current portal as a small tappable pill.
 * CustomServerDialog collects a custom https address and cleans it with
 * LoginPreferences.normaliseUrl. None of these composables keeps the chosen region or server
 * itself: the caller passes both in, and picks, saves and dismissals go back out through
 * callbacks. Wherever a saved server and a region are both present, the server wins the selected
 * or shown state.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvoto.app.data.LoginPreferences
import com.solvoto.app.data.Region
import com.solvoto.app.ui.theme.StockAmber40
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError

/**
 * The portal picker: an M3 dialog with one card per [Region] plus an
 * "Other server" card that calls [onOther].
 *
 * Tapping outside the dialog only dismisses it once a region or a server has
 * been chosen.
 */
@Composable
fun RegionChooser(
    region: Region?,
    server: String?,
    onPick: (Region) -> Unit,
    onOther: () -> Unit,
    onDismiss: () -> Unit
) {
    // With nothing chosen yet the dialog has to stay up.
    val dismissible = region != null || server != null
    // The lambda is remembered against region, server and onDismiss, so it is rebuilt whenever the
    // choice changes. It checks the same condition as dismissible inside itself because it is
    // handed to onDismissRequest.
    val onValidate = remember(region, server, onDismiss) { {
        if (region != null || server != null) {
            onDismiss()
        }
    } }

    // Back presses and outside taps both go through onValidate. The Done button calls onDismiss
    // directly, because it only exists when dismissing is already allowed.
    AlertDialog(
        onDismissRequest = onValidate,
        title = {
            Column {
                // The heading looks at region alone. With only a server saved (region null, server
                // set), it still reads "Choose your portal".
                Text(
                    if (region != null) {
                        "Change portal"
                    } else {
                        "Choose your portal"
                    },
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Your company and counts live in one country.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
                )
            }
        },
        confirmButton = {
            if (region != null || server != null) {
                // The button only appears once something is chosen, so a first-time user can leave
                // only by picking a card.
                TextButton(onClick = onDismiss) { Text("Done") }
            }
        },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Cards follow the declaration order of Region.entries. A region card counts as
                // selected only when no server is saved, so a region and a server together leave
                // every region card unchecked and the server card checked.
                Region.entries.forEach { option ->
                    val selected = option == region && server == null
                    // Each remembered lambda is kept for its option and only rebuilt when onPick
                    // changes.
                    val onPickOption = remember(onPick, option) { { onPick(option) } }
                    RegionCard(region = option, selected = selected, onClick = onPickOption)
                    Spacer(Modifier.height(10.dp))
                }
                // The server card always comes last. It forwards to onOther without saving
                // anything, so opening the address dialog is left to the caller.
                OtherServerCard(server = server, onClick = onOther)
                Spacer(Modifier.height(10.dp))
                // The destructive note only means something on a re-choose.
                if (dismissible) {
                    // The note shows under the same condition as the Done button, which is
                    // whenever a region or server is already set.
                    Text(
                        "Clears the saved company and site. Counts already recorded are safe.",
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                    )
                }
            }
        }
    )
}

/**
 * The card for a custom https server, selected whenever a server address is
 * saved.
 *
 * Shaped and bordered like [RegionCard] so the row reads as one of the options.
 */
@Composable
private fun OtherServerCard(
    server: String?,
    onClick: () -> Unit
) {
    // The card counts as selected for any non-null server, whatever the region is, which matches
    // the region cards deselecting themselves in that case.
    val selected = server != null
    val shape = RoundedCornerShape(14.dp)

    // The card uses the same sizes and opacities as RegionCard, but amber instead of blue, so a
    // custom server stands out among the region options.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) StockAmber40 else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
        ),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) {
                StockAmber40.copy(alpha = 0.1f)
            } else {
                MaterialTheme.colorScheme.surface
            }
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed box stands in for a flag, with the icon centred in it.
            Box(
                modifier = Modifier
                    .size(width = 42.dp, height = 34.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.Dns,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) {
                        StockAmber40
                    } else {
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                    }
                )
            }
            Spacer(Modifier.width(14.dp))
            // The weight takes up the leftover width, which pushes the check mark to the row's
            // end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Other server",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                Text(
                    // The saved address with its scheme dropped.
                    server?.removePrefix("https://")
                        ?: "Enter or scan an address",
                    fontSize = 11.sp,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
            // The check mark is the only part of the row that appears or disappears with
            // selection. The other parts change only in colour or width.
            if (selected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "Currently selected",
                    tint = StockAmber40,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

/**
 * Asks for a custom https endpoint, defaulted from the saved one.
 *
 * There is no test request: this dialog only validates the text.
 */
@Composable
fun CustomServerDialog(
    server: String?,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var url by remember { mutableStateOf(server ?: "https://") }
    // The error stays null until a save attempt fails, and it is cleared again by the next edit.
    var error by remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // The effect runs once. requestFocus throws IllegalStateException if the requester is not
    // attached to a field yet. That exception is caught and ignored, so the dialog then opens
    // without focus and does not crash.
    LaunchedEffect(Unit) {
        try {
            focus.requestFocus()
        } catch (e: IllegalStateException) {
        }
    }

    // The lambda reads url through its state when it is called, so it sees the latest text even
    // though it is only keyed on onSave. A null result from normaliseUrl shows the error.
    // Otherwise the normalised value goes to onSave. The dialog never closes itself here.
    val onSaveClick = remember(onSave) { {
        val normalised = LoginPreferences.normaliseUrl(url)
        if (normalised == null) {
            error = "Needs to be an https address, like https://app.example.com/"
        } else {
            onSave(normalised)
        }
    } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Other server") },
        text = {
            Column {
                // The lambda has no keys because it only writes the two remembered states.
                // Clearing error on every change hides the message as soon as the user edits.
                val onValueChange = remember { { raw: String ->
                    // Pasted newlines are removed so the address stays on one line.
                    val clean = raw.replace("\n", "").replace("\r", "")
                    url = clean
                    error = null
                } }

                // The Done action on the keyboard runs the same onSaveClick as the "Use server"
                // button, so both paths check the text the same way.
                OutlinedTextField(
                    value = url,
                    onValueChange = onValueChange,
                    label = { Text("Server address") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Uri,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSaveClick() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focus)
                )
                // The spacer sits inside let so the gap only appears together with the message.
                error?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, fontSize = 12.sp, color = StockError)
                }
                Spacer(Modifier.height(10.dp))
                // The warning is always shown, whatever has been typed.
                Text(
                    "This is where your username and password get sent, so only enter an address you were given by Tallyworks.",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onSaveClick) { Text("Use server") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * Draws one region as a selectable card, with the same layout as OtherServerCard but in blue.
 * Whether it is selected is decided by the caller, not worked out here.
 */
@Composable
private fun RegionCard(region: Region, selected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = shape,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) StockBlue40 else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
        ),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) {
                StockBlue40.copy(alpha = 0.1f)
            } else {
                MaterialTheme.colorScheme.surface
            }
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The flag at its own aspect ratio, framed by a thin outline.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
                    .padding(1.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // Only the height is fixed, so the width follows the flag drawable's own
                // proportions. The 1dp padding on the box lets its outline colour show as a frame
                // around the image.
                Image(
                    painter = painterResource(region.flagRes),
                    contentDescription = null,
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(3.dp))
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    region.label,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The host appears under the label on a single line.
                Text(
                    region.host,
                    fontSize = 11.sp,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
            if (selected) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "Currently selected",
                    tint = StockBlue40,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}

/**
 * The compact region/server pill, so the active portal is always visible and
 * one tap away.
 *
 * An error replaces the pill's content and makes it inert. With no portal
 * chosen it reads "Choose portal".
 */
@Composable
fun RegionBadge(
    region: Region?,
    server: String?,
    error: String?,
    onChange: () -> Unit
) {
    // The inactive text colour used by the error and the region label.
    val inactive = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f)

    // The pill only stops reacting to taps while an error is shown.
    val inert = error != null
    // The modifier order matters. clip comes before clickable so the ripple keeps the rounded
    // shape, and padding comes after clickable so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(enabled = !inert, onClick = onChange)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Branches are checked in order, error, then server, then region. A server together with a
        // region shows the server. With all three null, it falls through to "Choose portal".
        when {
            // An error beats every portal state.
            error != null -> Text(
                error,
                color = inactive,
                fontSize = 12.sp,
                maxLines = 1
            )
            // server is smart-cast to non-null here, so removePrefix needs no safe call, unlike on
            // the chooser's card.
            server != null -> {
                // Amber marks a custom server; the scheme is dropped as on the
                // chooser's card.
                Icon(
                    Icons.Filled.Dns,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = StockAmber40
                )
                // The gap keeps the icon and the address apart.
                Spacer(Modifier.width(5.dp))
                Text(
                    server.removePrefix("https://"),
                    color = StockAmber40,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
                // The hint keeps its blue in every branch except the error one, where it is left
                // out.
                Text("  ·  change", color = StockBlue40.copy(alpha = 0.85f), fontSize = 13.sp)
            }
            else -> {
                // With a null region, only the fallback text remains.
                region?.let {
                    // The flag only takes up space when there is a region to show.
                    Image(
                        painter = painterResource(it.flagRes),
                        contentDescription = null,
                        modifier = Modifier
                            .height(11.dp)
                            .clip(RoundedCornerShape(1.dp))
                    )
                    // The spacer is inside let, so no gap is left when there is no flag.
                    Spacer(Modifier.width(6.dp))
                }
                // The label text uses the same dimmed colour as the error text.
                Text(
                    region?.label ?: "Choose portal",
                    color = inactive,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
                // The hint text matches the server branch, so both portal states read the same
                // way.
                Text("  ·  change", color = StockBlue40.copy(alpha = 0.85f), fontSize = 13.sp)
            }
        }
    }
}
