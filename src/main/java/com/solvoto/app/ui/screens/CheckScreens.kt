/*
 * Two read-only lookup screens, one for parts and one for bin locations, share a single
 * composable. Each public wrapper turns its repository lookup into a `Found` and supplies its own
 * labels, messages and scan formatting. Input arrives in a focused text field, usually from a
 * hardware scanner. `submit` cleans the code, clears the previous result and runs the lookup. A
 * match sets `found`, which starts an effect that loads this user's scans for that code in the
 * active stocktake, and the column below renders the card, the count summary and the list from
 * that shared state.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvoto.app.data.PortalResult
import com.solvoto.app.data.RecordedScan
import com.solvoto.app.data.SessionManager
import com.solvoto.app.data.StocktakeRepository
import com.solvoto.app.data.nameAddsSomething
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError
import com.solvoto.app.ui.theme.StockSuccess
import kotlinx.coroutines.launch

/**
 * A record found by scanning, reduced to what the screen needs: the code that matched
 * and the part name or location text. The two check screens adapt their portal model
 * into this so the screen itself can be shared.
 */
private data class Found(val code: String, val description: String)

/**
 * My Check Products - read-only lookup by scanning. Scan or type a part barcode; the
 * description shows along with everything this user has counted for the part in the
 * active stocktake.
 */
@Composable
fun CheckProductsScreen(onBack: () -> Unit) {
    /**
     * The lookup keeps a missing part as `Ok(null)`, and `submit` turns that into the not-found
     * message. The count label uses the singular only when the quantity is exactly 1, so 3 scans
     * totalling 1 give "3 (1 item)" and a total of 0 gives "0 items".
     */
    CheckScreen(
        title = "Check Products",
        hint = "Scan a part barcode",
        icon = Icons.Filled.Inventory2,
        countLabel = { n, qty -> "Your counts of this part: $n (${qty} ${if (qty == 1) "item" else "items"})" },
        emptyMessage = "You haven't counted this part yet in this stocktake.",
        notFoundMessage = { "\"$it\" isn't in the parts list for this company." },
        lookup = { repo, code ->
            when (val result = repo.findPart(code)) {
                is PortalResult.Ok -> PortalResult.Ok(result.value?.let { Found(it.barcode, it.description) })
                is PortalResult.Offline -> PortalResult.Offline
                is PortalResult.Failed -> PortalResult.Failed(result.message)
            }
        },
        myScans = { repo, stocktakeId, code -> repo.myScansOfPart(stocktakeId, code) },
        describeScan = { "Bin: ${it.binLocation}" },
        isLocation = false,
        onBack = onBack
    )
}

/**
 * My Check Locations - scan a bin location to see what this user has counted in it
 * in the active stocktake.
 */
@Composable
fun CheckLocationsScreen(onBack: () -> Unit) {
    // Here the code shown and used for loading scans is the location code. `isLocation = true`
    // selects the one-line "code - description" heading in the result card.
    CheckScreen(
        title = "Check Locations",
        hint = "Scan a bin location",
        icon = Icons.Filled.LocationOn,
        countLabel = { n, qty -> "Your counts here: $n (${qty} ${if (qty == 1) "item" else "items"})" },
        emptyMessage = "You haven't counted anything in this bin yet in this stocktake.",
        notFoundMessage = { "\"$it\" isn't in the bin locations for this site." },
        lookup = { repo, code ->
            when (val result = repo.findLocation(code)) {
                is PortalResult.Ok -> PortalResult.Ok(result.value?.let { Found(it.code, it.description) })
                is PortalResult.Offline -> PortalResult.Offline
                is PortalResult.Failed -> PortalResult.Failed(result.message)
            }
        },
        myScans = { repo, stocktakeId, code -> repo.myScansInBin(stocktakeId, code) },
        // Empty-bin rows carry the marker rather than a part barcode.
        describeScan = { if (it.partBarcode == "EMPTY") "Marked empty" else "Part: ${it.partBarcode}" },
        isLocation = true,
        describeSubtitle = { scan ->
            val description = scan.partDescription
            when {
                // Empty-bin rows get no subtitle, because `describeScan` already shows "Marked
                // empty" for them.
                scan.partBarcode == "EMPTY" -> null
                // The part description appears under the row only when it exists and
                // `nameAddsSomething` judges it worth showing beside the barcode. Otherwise the
                // row stays a single line.
                description != null && nameAddsSomething(scan.partBarcode, description) -> description
                else -> null
            }
        },
        onBack = onBack
    )
}

/**
 * `lookup` must return `Ok(null)` for "no match", not a failure. `myScans` receives the
 * repository, the stocktake id and the found code, in that order. `describeSubtitle` defaults to
 * null, so the parts screen shows one line per scan.
 */
@Composable
private fun CheckScreen(
    title: String,
    hint: String,
    icon: ImageVector,
    countLabel: (scanCount: Int, quantityTotal: Int) -> String,
    emptyMessage: String,
    notFoundMessage: (code: String) -> String,
    lookup: suspend (StocktakeRepository, String) -> PortalResult<Found?>,
    myScans: suspend (StocktakeRepository, String, String) -> PortalResult<List<RecordedScan>>,
    describeScan: (RecordedScan) -> String,
    isLocation: Boolean,
    describeSubtitle: (RecordedScan) -> String? = { null },
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    // Holds the raw field text. It is emptied on every submit, so the next scan starts in a blank
    // field.
    var query by remember { mutableStateOf("") }
    // Acts as the in-flight guard, so a second scan arriving during a lookup is dropped instead of
    // racing the first.
    var isLooking by remember { mutableStateOf(false) }
    // Besides driving the card, the code of this value is a key of the scan-loading effect, so
    // setting or clearing it starts or cancels that load.
    var found by remember { mutableStateOf<Found?>(null) }
    var scans by remember { mutableStateOf<List<RecordedScan>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Remembered so the repository is created once while the screen stays composed, not on every
    // recomposition.
    val repository = remember { StocktakeRepository(context) }
    // Starts from the session's stocktake so the screen has a value straight away. While it is
    // null, the counts section is hidden and no scans are loaded.
    var activeStocktake by remember { mutableStateOf(SessionManager.activeStocktake) }

    // Runs once when the screen enters composition. An `Ok` result replaces the seeded stocktake
    // with whatever the portal returned.
    LaunchedEffect(Unit) {
        // Refresh the active stocktake from the portal; when offline or failed the
        // session's one stays in place.
        when (val result = repository.activeStocktake()) {
            is PortalResult.Ok -> activeStocktake = result.value
            is PortalResult.Offline -> Unit
            is PortalResult.Failed -> Unit
        }
    }

    // Reload this user's counts whenever the stocktake or the found record changes.
    LaunchedEffect(activeStocktake?.id, found?.code) {
        // Copied into locals because delegated state properties cannot be smart-cast. This also
        // keeps both values fixed across the suspending call.
        val stocktake = activeStocktake
        val current = found
        // Nothing loads until both a stocktake and a found record exist. Because the effect
        // restarts when either key changes, a new lookup cancels a load still in progress.
        if (stocktake == null || current == null) return@LaunchedEffect
        // On offline or failure the found card stays and the message appears above it. `scans`
        // keeps whatever it held, which after a fresh submit is empty.
        when (val result = myScans(repository, stocktake.id, current.code)) {
            is PortalResult.Ok -> scans = result.value
            is PortalResult.Offline -> message = "Found it, but couldn't load your counts - check wifi."
            is PortalResult.Failed -> message = result.message
        }
    }

    fun submit() {
        // Strips the CR/LF a scanner may send, then trims, so "  AB12\r\n" becomes "AB12".
        val code = query.replace("\n", "").replace("\r", "").trim()
        // Cleared before the guard below, so even an ignored submission empties the field.
        query = ""
        // A blank code or a lookup already running leaves the current result, message and spinner
        // untouched.
        if (code.isEmpty() || isLooking) return
        // The busy flag is set first and the old result is cleared so the previous card and
        // message never sit beside the spinner. Clearing `found` also cancels any scan load still
        // running.
        isLooking = true
        found = null
        scans = emptyList()
        message = null
        // Launched in the composition's scope, so the lookup is cancelled if the screen leaves
        // composition.
        scope.launch {
            when (val result = lookup(repository, code)) {
                is PortalResult.Ok -> {
                    val value = result.value
                    // A null value means no match and shows the not-found text built from the
                    // cleaned code. A non-null value triggers the scan-loading effect through its
                    // key.
                    if (value == null) message = notFoundMessage(code) else found = value
                }
                is PortalResult.Offline -> message = "Can't reach the portal - check wifi."
                is PortalResult.Failed -> message = result.message
            }
            // Reset after whichever branch ran, which lets the next scan through the guard in
            // `submit`.
            isLooking = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = StockBlue40,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Keyed on Unit, so it runs once when this content is first composed, not on each
            // recomposition.
            LaunchedEffect(Unit) {
                // Focus the field for the hardware scanner but keep the soft keyboard down.
                focusRequester.requestFocus()
                // The controller can be null, in which case only the focus request takes effect.
                keyboardController?.hide()
            }

            // Line breaks are stripped as text arrives, so a scanner's trailing newline never
            // lands in the single-line field. Submission happens through the Done action, which
            // calls `submit`.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it.replace("\n", "").replace("\r", "") },
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                label = { Text(hint) },
                leadingIcon = { Icon(Icons.Filled.QrCodeScanner, null, tint = StockBlue40) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Only the typed text is cleared. Any result, message or scan list on
                        // screen stays.
                        IconButton(onClick = { query = "" }) { Icon(Icons.Filled.Clear, "Clear") }
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = StockBlue40,
                    focusedLabelColor = StockBlue40,
                    cursorColor = StockBlue40
                )
            )

            // With no active stocktake this says that only descriptions are available, which
            // matches the counts section being hidden below.
            Text(
                text = activeStocktake?.let { "Stocktake: ${it.name}" }
                    ?: "No stocktake active - descriptions only",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
            )

            // Shown only while `isLooking` is true, which runs from the start of `submit` until
            // its lookup coroutine finishes.
            if (isLooking) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp), color = StockBlue40, strokeWidth = 2.dp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Looking up…", fontSize = 13.sp, color = Color.Gray)
                }
            }

            // One slot serves not-found, offline and failure texts from both the lookup and the
            // scan load, all in the error colour.
            message?.let {
                Text(
                    it, fontSize = 13.sp, color = StockError,
                    modifier = Modifier.padding(vertical = 6.dp)
                )
            }

            found?.let { product ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = StockSuccess.copy(alpha = 0.08f))
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // Decides whether the description adds anything beyond the code. When it
                        // does not, only the code is shown.
                        val addsName = nameAddsSomething(product.code, product.description)
                        // Locations put both on one heading, so code "A1" with description "Aisle
                        // 1 shelf" shows "A1 - Aisle 1 shelf".
                        if (isLocation) {
                            val label = if (addsName)
                                "${product.code} - ${product.description}" else product.code
                            Text(label, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                        } else {
                            // Parts lead with the description and put the code in smaller grey
                            // text below it.
                            if (addsName) {
                                Text(product.description, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                                Text(product.code, fontSize = 13.sp, color = Color.Gray)
                            } else {
                                Text(product.code, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                }

                // Counts are shown only with a stocktake, since the effect never loads scans
                // without one.
                if (activeStocktake != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(12.dp))

                    // The empty message also shows while the scan load is still pending, because
                    // the list is cleared on submit.
                    if (scans.isEmpty()) {
                        Text(emptyMessage, fontSize = 13.sp, color = Color.Gray)
                    } else {
                        // Sums each scan's quantity, so two scans of 2 and 3 give `countLabel(2,
                        // 5)`.
                        val quantityTotal = scans.sumOf { it.quantity }
                        Text(
                            countLabel(scans.size, quantityTotal),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each row shows the screen-specific main line, plus an optional grey
                            // subtitle when `describeSubtitle` returns one.
                            items(scans) { scan ->
                                Column {
                                    Text(describeScan(scan), fontWeight = FontWeight.Medium)
                                    describeSubtitle(scan)?.let {
                                        Text(it, fontSize = 13.sp, color = Color.Gray)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The idle prompt appears only when nothing else fills the area: no result, no message
            // and no lookup running.
            if (found == null && message == null && !isLooking) {
                Column(
                    modifier = Modifier.fillMaxSize().padding(top = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        icon, null,
                        modifier = Modifier.size(32.dp).padding(bottom = 4.dp),
                        tint = Color.Gray
                    )
                    Text(hint, fontSize = 14.sp, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
                }
            }
        }
    }
}
