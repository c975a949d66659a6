/*
 * Renders the settings screen: a two-option picker for how counts are entered, a status line for
 * saving that choice, and read-only facts about the app, the portal, the device serial and the
 * signed-in user. Picking an option goes through the local choose function. It updates the screen
 * state and SessionManager first, then sends the choice to StocktakeRepository in a coroutine and
 * turns the PortalResult into a note. The saving flag is shared by both option rows and the status
 * row, so it both blocks input and shows the spinner. SectionHeading, ModeRow and Fact are private
 * layout helpers with no state of their own.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvoto.app.R
import com.solvoto.app.data.CountEntry
import com.solvoto.app.data.DeviceIdentifier
import com.solvoto.app.data.LoginPreferences
import com.solvoto.app.data.PortalResult
import com.solvoto.app.data.SessionManager
import com.solvoto.app.data.StocktakeRepository
import com.solvoto.app.data.capitalizedForDisplay
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError
import com.solvoto.app.ui.theme.StockSuccess
import kotlinx.coroutines.launch

/**
 * Settings.
 *
 * Choosing how a count is entered is applied on this scanner at once and then
 * written through to the portal; that write is allowed to fail.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so that one repository instance serves the screen for as long as it stays in
    // composition, rather than a new one being built on each recomposition.
    val repository = remember { StocktakeRepository(context) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so
    // backing out mid-save can abandon the portal write after the local change has already been
    // made.
    val scope = rememberCoroutineScope()

    // Seeded once from SessionManager when the screen first composes; after that only choose
    // changes it, and outside updates to SessionManager do not reach it.
    var mode by remember { mutableStateOf(SessionManager.countEntry) }
    var saving by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    // Picks the status colour: true for the two failure notes, false for "Saved".
    var noteIsError by remember { mutableStateOf(false) }

    // Resolved in a coroutine; only the short form of the id is kept.
    var serial by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the serial is resolved once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        serial = DeviceIdentifier.shortId(DeviceIdentifier.resolve(context).id)
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(StockBlue40)
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) { Icon(Icons.Default.Close, null, tint = Color.White) }
                Text("Settings", fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Color.White)
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp)
        ) {
            SectionHeading("Count entry")

            // Applies a choice optimistically: the screen and SessionManager switch before the
            // portal answers, and on Offline or Failed the new choice is kept rather than rolled
            // back.
            fun choose(entry: CountEntry) {
                // Ignores a tap on the mode already selected and any tap while a save is running,
                // so only one write is in flight at a time; the rows are also disabled while
                // saving, so this is a second guard.
                if (entry == mode || saving) return
                mode = entry
                SessionManager.countEntry = entry
                saving = true
                // Clears the last note so that a stale "Saved" or error message does not sit
                // beside the spinner of a new save.
                note = null
                noteIsError = false
                scope.launch {
                    when (val result = repository.setCountEntry(entry)) {
                        is PortalResult.Ok -> {
                            // Use the value the portal returned.
                            SessionManager.countEntry = result.value
                            // If the portal answers with a different mode than the one sent, the
                            // radio selection moves to it; for example, tapping Buttons and
                            // getting KEYPAD back leaves Keypad selected.
                            mode = result.value
                            note = "Saved"
                            noteIsError = false
                        }
                        is PortalResult.Offline -> {
                            note = "Changed on this scanner, but not saved - can't reach the portal."
                            noteIsError = true
                        }
                        is PortalResult.Failed -> {
                            note = "Changed on this scanner, but not saved - ${result.message}"
                            noteIsError = true
                        }
                    }
                    // Runs after every branch of the when, which re-enables both rows and hides
                    // the spinner.
                    saving = false
                }
            }

            ModeRow(
                title = "Keypad",
                subtitle = "Bin, part and count on one screen. Type the number and save.",
                selected = mode == CountEntry.KEYPAD,
                enabled = !saving
            ) { choose(CountEntry.KEYPAD) }

            ModeRow(
                title = "Buttons",
                subtitle = "Scan, then a count screen with minus, plus and a starting 1.",
                selected = mode == CountEntry.BUTTONS,
                enabled = !saving
            ) { choose(CountEntry.BUTTONS) }

            // While saving, note is null, so this row shows only the spinner; once the save ends
            // it shows only the note.
            Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                if (saving) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .width(14.dp)
                            .height(14.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                note?.let {
                    Text(
                        it,
                        fontSize = 13.sp,
                        color = if (noteIsError) StockError else StockSuccess
                    )
                }
            }

            Text(
                "Follows you, not this scanner.",
                modifier = Modifier.padding(top = 6.dp),
                color = Color.Gray,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(16.dp))
            SectionHeading("About this scanner")

            // Version and Portal split the row equally through weight(1f), and Top alignment keeps
            // their labels level when one value wraps.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Fact(
                    "Version",
                    stringResource(R.string.app_version),
                    Modifier.weight(1f)
                )
                // Shows the custom server if one is set, otherwise the region's label, otherwise
                // "not set".
                Fact(
                    "Portal",
                    LoginPreferences.customServer(context) ?: LoginPreferences.region(context)?.label ?: "not set",
                    Modifier.weight(1f)
                )
            }
            // The leading ellipsis marks the value as a shortened id; "reading…" shows until the
            // LaunchedEffect above sets serial.
            Fact("Serial", serial?.let { "…$it" } ?: "reading…")
            // A missing name or company, and a blank site label, are dropped before joining. With
            // a name and a site but no company, only those two parts appear, separated by " · ".
            // With all three missing, the value is empty.
            Fact(
                "Signed in",
                listOfNotNull(
                    SessionManager.userName?.capitalizedForDisplay(),
                    SessionManager.companyName,
                    SessionManager.siteLabel.takeIf { it.isNotBlank() }
                ).joinToString(" · ")
            )
        }
    }
}

@Composable
private fun SectionHeading(text: String) {
    // The heading is always uppercased, so callers pass it in normal case.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(bottom = 4.dp),
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = StockBlue40,
        letterSpacing = 1.sp
    )
}

@Composable
private fun ModeRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters here. The outer 2dp padding spaces the rows apart outside the tinted
    // rounded background, while the inner padding falls inside both the background and the
    // clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .background(
                if (selected) StockBlue40.copy(alpha = 0.08f) else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The radio button and the whole row call the same onClick with the same enabled flag, so
        // either one can trigger the choice.
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
        Spacer(Modifier.width(6.dp))
        Column {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Text(
                subtitle,
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f)
            )
        }
    }
}

@Composable
private fun Fact(label: String, value: String, modifier: Modifier = Modifier) {
    // Padding is appended to the caller's modifier, so a weight passed in from a Row is kept.
    Column(modifier = modifier.padding(vertical = 4.dp)) {
        Text(label, fontSize = 11.sp, color = Color.Gray)
        Text(value, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
