/*
 * Runs the stocktake counting form as a three-step flow (bin, then part, then count), where the
 * current step is always derived from currentBin and currentPart by stepOf. Every portal call goes
 * through work(), which allows one call at a time through the busy flag and clears the last
 * notice. Results pass through valueOrSay, which turns Offline and Failed into a notice. A
 * recorded count reaches counted(), which updates the session list and total and resets the form.
 * After every step change, focusForm waits a frame, focuses the field for the new step and keeps
 * the soft keypad hidden, so scanner input lands in the right field.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solvoto.app.data.CountEntry
import com.solvoto.app.data.Part
import com.solvoto.app.data.PortalResult
import com.solvoto.app.data.RecordedScan
import com.solvoto.app.data.SessionManager
import com.solvoto.app.data.StocktakeRepository
import com.solvoto.app.data.code
import com.solvoto.app.data.label
import com.solvoto.app.data.scanId
import com.solvoto.app.ui.theme.StockAmber40
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError
import com.solvoto.app.ui.theme.StockSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Counting in the stocktake the menu found active: scan a bin, scan a part, enter the count and
 * record it on the portal. This session's counts are listed below the form, where a tap changes
 * or voids one.
 */
@Composable
fun StocktakeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Built once and kept across recompositions by remember, so every action below talks to the
    // same repository instance.
    val repository = remember { StocktakeRepository(context) }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read from SessionManager on each recomposition; with no active stocktake, scanning a bin,
    // saving and marking empty all return early, and the form shows a message instead.
    val stocktake = SessionManager.activeStocktake
    val entry = SessionManager.countEntry

    val binFocus = remember { FocusRequester() }
    val partFocus = remember { FocusRequester() }
    val countFocus = remember { FocusRequester() }
    // Kept as MutableState objects rather than delegated vars because focusForm and the two focus
    // action classes read and write them outside this composable.
    val currentBin = remember { mutableStateOf<String?>(null) }
    val currentPart = remember { mutableStateOf<String?>(null) }
    val countMode = remember { mutableStateOf<CountMode?>(null) }
    val binText = remember { mutableStateOf("") }
    val partText = remember { mutableStateOf("") }
    var binLabel by remember { mutableStateOf("") }
    // The part the portal returned for the last accepted barcode; currentPart holds only its
    // barcode and drives the step.
    var part by remember { mutableStateOf<Part?>(null) }
    var countText by remember { mutableStateOf("") }
    // Non-null while the Already counted dialog is showing; set by save() and cleared first thing
    // in decide().
    var pending by remember { mutableStateOf<PendingCount?>(null) }
    // Shown under the form as an "Added to" note; cleared when a new bin is accepted.
    var lastIncrement by remember { mutableStateOf<LastIncrement?>(null) }
    // Newest first; counted() puts each recorded or replaced count on top.
    var scans by remember { mutableStateOf<List<SessionScan>>(emptyList()) }
    // Starts from the portal's total, which can exceed the number of listed scans, and is then
    // adjusted locally: plus one for a new scan id, minus one for each void.
    var total by remember { mutableIntStateOf(0) }
    // Non-null while the edit-or-void dialog for a tapped row is showing.
    var picked by remember { mutableStateOf<SessionScan?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // Recomputes the step from the current state each time, so it must be called after that state
    // has been updated, never before.
    fun focus() = focusForm(scope, binFocus, partFocus, countFocus, currentBin, countMode, currentPart, keyboardController)
    // Puts the bin field's text back to the accepted bin, or empty, and then focuses the current
    // step's field. Focus follows the step, not the field just scanned: with bin A1 accepted, a
    // failed bin scan puts "A1" back and focuses the part field.
    val focusBin = remember {
        StocktakeScreenBinFocusAction(
            currentBin, binText, scope, binFocus, partFocus, countFocus, countMode, currentPart, keyboardController,
        )
    }
    val focusPart = remember {
        StocktakeScreenPartFocusAction(
            currentPart, partText, scope, binFocus, partFocus, countFocus, currentBin, countMode, keyboardController,
        )
    }

    // One portal call at a time: the rows and the actions wait while one is under way.
    fun work(block: suspend () -> Unit) {
        // A call made while another is running is dropped, not queued, so a second scan or tap
        // during a portal call has no effect.
        if (busy) return
        busy = true
        notice = null
        scope.launch {
            block()
            busy = false
        }
    }

    // The value of a result, or null once its failure is shown.
    fun <T> PortalResult<T>.valueOrSay(): T? = when (this) {
        is PortalResult.Ok -> value
        is PortalResult.Offline -> null.also { notice = "Can't reach the portal - check wifi." }
        is PortalResult.Failed -> null.also { notice = message }
    }

    // A count the portal recorded: listed (a new one on top), and the form waits for the next part.
    fun counted(result: PortalResult<RecordedScan>) {
        // Unless the result is Ok, the form keeps its bin, part and count, so the user can try the
        // same save again.
        val scan = result.valueOrSay()?.toSessionScan() ?: return
        // A replace returns the same scan id. Given [s2, s1] with total 2, replacing s1 gives
        // [s1', s2] and the total stays 2; only an id not already listed adds one.
        if (scans.none { it.id == scan.id }) total += 1
        scans = listOf(scan) + scans.filter { it.id != scan.id }
        // The changed row is now at index 0, so the list is scrolled there to keep it in view.
        listState.requestScrollToItem(0)
        // Clearing the part moves the step back to PART while keeping the bin, so several parts
        // can be counted in one bin.
        currentPart.value = null
        part = null
        partText.value = ""
        countText = ""
        // A bin marked empty has nothing more to count: the form waits for the next bin.
        if (scan.partBarcode == "EMPTY") {
            currentBin.value = null
            binText.value = ""
        }
        // Runs after the resets above, so focus goes to the part field, or to the bin field after
        // an empty bin.
        focus()
    }

    // Returns true when the count is refused. Text that is empty or not a number gives a null
    // quantity and is refused like an out-of-range one; the range is inclusive, so minCount and
    // maxCount themselves pass.
    fun limitsRefuse(quantity: Int?): Boolean =
        (quantity == null || quantity !in SessionManager.minCount..SessionManager.maxCount).also {
            if (it) notice = "A count must be from ${SessionManager.minCount} to ${SessionManager.maxCount}."
        }

    // Runs once, when the screen enters composition. It loads this user's recent counts for the
    // active stocktake and replaces the list and total with them.
    LaunchedEffect(Unit) {
        val id = stocktake?.id ?: return@LaunchedEffect
        work {
            repository.myRecentScans(id).valueOrSay()?.let { counts ->
                scans = counts.scans.map { it.toSessionScan() }
                total = counts.total
            }
        }
    }

    // Back from another app or the lock screen, the scanner types into the current step again.
    DisposableEffect(lifecycleOwner) {
        // Each resume puts focus back on the current step's field and hides the keypad again.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) focus() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result, so the observer is removed when the screen leaves or
        // lifecycleOwner changes.
        ObserverRemoval(lifecycleOwner, observer)
    }

    fun scanBin() {
        // ScanField has dropped the scanner's line ends already.
        val code = binText.value.trim()
        // A blank scan and a screen with no active stocktake both do nothing, without calling the
        // portal.
        if (code.isEmpty() || stocktake == null) return
        work {
            // An Ok result with a null value means the portal found no such location; Offline and
            // Failed go to valueOrSay for their notice.
            when (val result = repository.findLocation(code)) {
                is PortalResult.Ok -> result.value?.let { location ->
                    currentBin.value = location.code
                    // The field is set to the code the portal returned, which may differ from the
                    // typed text, for example after trimming.
                    binText.value = location.code
                    binLabel = location.label
                    currentPart.value = null
                    part = null
                    partText.value = ""
                    // Moving to a new bin clears the increment note and any part chosen in the
                    // previous bin.
                    lastIncrement = null
                    focus()
                    // Leaves the work block here, so the focusBin reset below runs only when the
                    // lookup did not give a location.
                    return@work
                } ?: run { notice = "\"$code\" isn't in the bin locations for this site." }
                else -> result.valueOrSay()
            }
            // Reached when the bin was not found or the call failed: the field shows the
            // previously accepted bin again.
            focusBin()
        }
    }

    fun scanPart() {
        // ScanField has dropped the scanner's line ends already.
        val code = partText.value.trim()
        // Unlike scanBin, this does not check for an active stocktake; the part field only appears
        // once a bin has been accepted.
        if (code.isEmpty()) return
        work {
            when (val result = repository.findPart(code)) {
                is PortalResult.Ok -> result.value?.let { found ->
                    currentPart.value = found.barcode
                    partText.value = found.barcode
                    part = found
                    // In BUTTONS mode the count starts at 1, ready for a one-tap save; in keypad
                    // mode it starts empty.
                    countText = if (entry == CountEntry.BUTTONS) "1" else ""
                    focus()
                    return@work
                } ?: run { notice = "\"$code\" isn't in the parts list for this company." }
                else -> result.valueOrSay()
            }
            // Reached when the part was not found or the call failed: the part field returns to
            // the accepted barcode, or empty.
            focusPart()
        }
    }

    fun save() {
        // Save needs an accepted bin and part; without either it does nothing and shows no notice.
        val bin = currentBin.value ?: return
        val found = part ?: return
        val quantity = countText.trim().toIntOrNull()
        if (stocktake == null || limitsRefuse(quantity)) return
        work {
            // Before submitting, the portal is asked for this user's counts in the bin. If that
            // call fails, nothing is submitted and the notice explains why.
            val recorded = repository.myScansInBin(stocktake.id, bin).valueOrSay() ?: return@work
            // A part counted before in this bin is matched by barcode and turns the save into a
            // replace-or-add question.
            val existing = recorded.firstOrNull { it.partBarcode == found.barcode }
            if (existing != null) {
                // quantity is non-null here because limitsRefuse returned false for it.
                pending = PendingCount(bin, found.barcode, found.description, quantity!!, existing)
            } else {
                counted(repository.submitScan(stocktake.id, bin, found.barcode, quantity!!))
            }
        }
    }

    // The user's answer for a part already counted in this bin: replace the recorded count, add to
    // it, or (null) cancel and keep the form as it is.
    fun decide(mode: CountMode?) {
        val count = pending ?: return
        // Cleared first so the dialog closes whatever happens next.
        pending = null
        // Kept until focusForm sees the step leave COUNT, which resets it to null.
        countMode.value = mode
        // With 5 already recorded and 3 entered, INCREMENT gives 8 and COUNT gives 3.
        val quantity = if (mode == CountMode.INCREMENT) count.existing.quantity + count.quantity else count.quantity
        // A cancel, or a sum out of range, returns the focus to the form and keeps everything as
        // it was. The sum itself is checked, so existing 990 plus 20 is refused when maxCount is
        // below 1010.
        if (mode == null || limitsRefuse(quantity)) return focus()
        work {
            // Both choices replace the recorded count with the final quantity; the adding is done
            // here, not by the portal.
            val result = repository.replaceScan(count.existing.scanId, quantity)
            if (mode == CountMode.INCREMENT && result is PortalResult.Ok) {
                // Stores the scan id so the note below can read the current quantity from the list
                // by id.
                lastIncrement = LastIncrement(result.value.scanId, count.part, count.description)
            }
            counted(result)
        }
    }

    fun markEmpty() {
        val bin = currentBin.value ?: return
        if (stocktake == null) return
        // An empty bin is recorded as part barcode "EMPTY" with quantity 0, which does not go
        // through limitsRefuse; counted() then clears the bin.
        work { counted(repository.submitScan(stocktake.id, bin, "EMPTY", 0)) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stocktake?.name ?: "Stocktake") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = StockBlue40,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The form scrolls on its own, in at most half the screen; my counts take the rest.
            Column(
                modifier = Modifier.heightIn(max = LocalConfiguration.current.screenHeightDp.dp / 2).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Computed on each recomposition from the same state focusForm uses, so what is
                // shown and what is focused agree.
                val step = stepOf(currentBin.value, currentPart.value)
                if (stocktake == null) {
                    Text("No stocktake active - go back and try Stocktake again.", color = StockError, fontSize = 13.sp)
                }
                ScanField("Bin location", binText, binFocus, ::scanBin)
                // Compares enum order (BIN < PART < COUNT), so this block shows in both the PART
                // and the COUNT steps.
                if (step >= Step.PART) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(binLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
                        // Disabled while a portal call runs, like every action that goes through
                        // work().
                        TextButton(onClick = ::markEmpty, enabled = !busy) { Text("Mark bin empty", color = StockAmber40) }
                    }
                    ScanField("Part barcode", partText, partFocus, ::scanPart)
                }
                // The part's details and the count input show only in the COUNT step, and only
                // while a Part object is held.
                part?.takeIf { step == Step.COUNT }?.let { found ->
                    Text(found.code, fontWeight = FontWeight.Medium)
                    Text(found.description, fontSize = 13.sp, color = Color.Gray)
                    if (entry == CountEntry.KEYPAD) {
                        OutlinedTextField(
                            value = countText,
                            onValueChange = { countText = it.filter(Char::isDigit) },
                            label = { Text("Count") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { save() }),
                            modifier = Modifier.fillMaxWidth().focusRequester(countFocus)
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Text that is not a number shows as 0. Minus stops at 0 and plus has
                            // no cap; limits are checked only on save.
                            val count = countText.toIntOrNull() ?: 0
                            IconButton(onClick = { countText = (count - 1).coerceAtLeast(0).toString() }) {
                                Icon(Icons.Filled.Remove, "Minus")
                            }
                            Text(count.toString(), fontSize = 28.sp, fontWeight = FontWeight.Bold)
                            IconButton(onClick = { countText = (count + 1).toString() }) { Icon(Icons.Filled.Add, "Plus") }
                        }
                    }
                    Button(
                        onClick = ::save,
                        enabled = !busy,
                        modifier = if (entry == CountEntry.KEYPAD) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().focusRequester(countFocus),
                        colors = ButtonDefaults.buttonColors(containerColor = StockBlue40)
                    ) { Text("Save count") }
                }
                notice?.let { Text(it, fontSize = 13.sp, color = StockError) }
                lastIncrement?.let { last ->
                    val now = scans.firstOrNull { it.id == last.scanId }?.quantity
                    Text("Added to ${last.description ?: last.partBarcode}: now $now", fontSize = 13.sp, color = StockSuccess)
                }
            }
            HorizontalDivider()
            Text("My counts: $total", fontWeight = FontWeight.Medium, color = StockBlue40)
            // Rebuilt when the list or busy changes, so rows become untappable during a portal
            // call and show the latest scans.
            val itemContent = remember(scans, busy) { MyCountsPanelItemContent(scans, !busy) { picked = it } }
            LazyColumn(modifier = Modifier.weight(1f), state = listState) {
                items(
                    count = scans.size,
                    key = MyCountsPanelKeyLambda({ _, scan -> scan.id }, scans),
                    contentType = MyCountsPanelContentTypeLambda(scans),
                ) { i -> itemContent(this, i) }
            }
        }
    }

    pending?.let { count ->
        AlertDialog(
            onDismissRequest = { decide(null) },
            title = { Text("Already counted") },
            text = {
                Text(
                    "You counted ${count.existing.quantity} of ${count.description ?: count.part} in ${count.bin}. " +
                        "Replace it with ${count.quantity}, or add ${count.quantity} to it?"
                )
            },
            confirmButton = {
                Row {
                    TextButton(onClick = { decide(CountMode.COUNT) }) { Text("Replace") }
                    TextButton(onClick = { decide(CountMode.INCREMENT) }) { Text("Add") }
                }
            },
            dismissButton = { TextButton(onClick = { decide(null) }) { Text("Cancel") } }
        )
    }

    picked?.let { scan ->
        var quantityText by remember(scan) { mutableStateOf(scan.quantity.toString()) }
        AlertDialog(
            onDismissRequest = { picked = null },
            title = { Text("${scan.binLocation} · ${scan.partCode}") },
            text = {
                OutlinedTextField(
                    value = quantityText,
                    onValueChange = { quantityText = it.filter(Char::isDigit) },
                    label = { Text("Count") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    val quantity = quantityText.toIntOrNull()
                    picked = null
                    if (!limitsRefuse(quantity)) work {
                        // Updates the row in place without moving it, and leaves the total as it
                        // is; on failure the row is unchanged and the notice explains why.
                        repository.replaceScan(scan.id, quantity!!).valueOrSay()?.let { changed ->
                            scans = scans.map { if (it.id == scan.id) changed.toSessionScan() else it }
                        }
                    }
                }) { Text("Save") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        picked = null
                        work {
                            // Only a successful void removes the row and lowers the total by one.
                            repository.voidScan(scan.id).valueOrSay()?.let {
                                scans = scans.filter { it.id != scan.id }
                                total -= 1
                            }
                        }
                    }) { Text("Void", color = StockError) }
                    TextButton(onClick = { picked = null }) { Text("Cancel") }
                }
            }
        )
    }
}

/**
 * The text lives in state owned by the screen, so the screen's actions can rewrite it, for example
 * to the code the portal returned or back to the last accepted value.
 */
@Composable
private fun ScanField(label: String, text: MutableState<String>, focus: FocusRequester, onScan: () -> Unit) {
    // A scanner types the code and Enter; the line ends are dropped.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it.replace("\n", "").replace("\r", "") },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onScan() }),
        modifier = Modifier.fillMaxWidth().focusRequester(focus)
    )
}

// The bin until one is scanned, then the part, then the count.
private fun stepOf(bin: String?, part: String?): Step = when {
    // With bin "A1" and no part the step is PART; a part without a bin still gives BIN.
    bin == null -> Step.BIN
    part == null -> Step.PART
    else -> Step.COUNT
}

/**
 * Focuses the field of the form's current step, once the form has recomposed for it, and keeps the
 * soft keypad down: the scanner types. A replace-or-add choice belongs to the count it was made
 * for, so it is dropped once the form has moved on from that count.
 */
private fun focusForm(
    scope: CoroutineScope,
    binFocus: FocusRequester,
    partFocus: FocusRequester,
    countFocus: FocusRequester,
    currentBin: MutableState<String?>,
    countMode: MutableState<CountMode?>,
    currentPart: MutableState<String?>,
    keyboardController: SoftwareKeyboardController?,
) {
    val step = stepOf(currentBin.value, currentPart.value)
    if (step != Step.COUNT) countMode.value = null
    scope.launch {
        // Waits one frame so the field for the new step is composed before focus is requested.
        withFrameNanos { }
        try {
            when (step) {
                Step.BIN -> binFocus
                Step.PART -> partFocus
                Step.COUNT -> countFocus
            }.requestFocus()
        } catch (e: IllegalStateException) {
            // The step's field left the screen before it could take focus.
        }
        // Runs after focus is requested, so the keypad is hidden again after the focus change.
        keyboardController.hideWhileTheStepSettles()
    }
}

/**
 * Builds a Part from the scan's fields only to read its code; a missing description or part number
 * is passed to it as an empty string, while the session scan keeps the description nullable.
 */
private fun RecordedScan.toSessionScan() = SessionScan(
    scanId, binLocation, partBarcode, Part(partBarcode, partDescription.orEmpty(), partNumber.orEmpty()).code,
    partDescription, quantity,
)

/**
 * Declaration order matters: the form compares steps with >=.
 */
private enum class Step { BIN, PART, COUNT }

/**
 * COUNT replaces the recorded quantity and INCREMENT adds to it; null means no choice has been
 * made.
 */
private enum class CountMode { COUNT, INCREMENT }

// The last increment made, by the id of the recorded count it produced.
private data class LastIncrement(val scanId: String, val partBarcode: String, val description: String?)

// A count waiting on the user's decision, together with the count already recorded.
private data class PendingCount(
    val bin: String,
    val part: String,
    val description: String?,
    val quantity: Int,
    val existing: RecordedScan,
)

// One count made in this session.
private data class SessionScan(
    val id: String,
    val binLocation: String,
    val partBarcode: String,
    val partCode: String,
    val partDescription: String?,
    val quantity: Int
)

/**
 * Turns a key function into an index lookup over a fixed snapshot of the list, so the key matches
 * the items the LazyColumn was given.
 */
private class MyCountsPanelKeyLambda(
    private val key: (Int, SessionScan) -> Any,
    private val items: List<SessionScan>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}

private class MyCountsPanelContentTypeLambda(
    private val items: List<SessionScan>,
) : (Int) -> Any? {
    // Items have no content type; the lookup still checks the index.
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/**
 * Draws one row of the counts list from a snapshot of the scans, with taps enabled or not as a
 * whole.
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
        // Empty-bin rows are tinted amber; the other rows alternate by index, with even rows
        // transparent.
        val rowBg = when {
            isEmptyMarker -> StockAmber40.copy(alpha = 0.12f)
            i % 2 == 0 -> Color.Transparent
            else -> StockBlue40.copy(alpha = 0.05f)
        }
        // Remembered per scan, so the click action is not rebuilt on each recomposition of the
        // row.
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
                    color = if (isEmptyMarker) StockAmber40 else StockSuccess,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = if (isEmptyMarker) "Marked empty" else scan.partCode,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.85f),
                fontSize = 15.sp,
            )
            // An empty marker shows "Marked empty" and no description line.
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

private class MyCountsPanelPickAction(
    private val onPick: (SessionScan) -> Unit,
    private val scan: SessionScan,
) : () -> Unit {
    override fun invoke() = onPick(scan)
}

/**
 * The bin counterpart of the part action below. It resets the bin field's text to the accepted
 * bin, or empty, and then runs focusForm with the screen's shared state.
 */
private class StocktakeScreenBinFocusAction(
    private val currentBin: MutableState<String?>,
    private val binText: MutableState<String>,
    private val scope: CoroutineScope,
    private val binFocus: FocusRequester,
    private val partFocus: FocusRequester,
    private val countFocus: FocusRequester,
    private val countMode: MutableState<CountMode?>,
    private val currentPart: MutableState<String?>,
    private val keyboardController: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        // An unaccepted bin gives an empty field, so the next scan starts clean.
        binText.value = currentBin.value.orEmpty()
        focusForm(
            scope, binFocus, partFocus, countFocus, currentBin, countMode, currentPart,
            keyboardController,
        )
    }
}

private class StocktakeScreenPartFocusAction(
    private val currentPart: MutableState<String?>,
    private val partText: MutableState<String>,
    private val scope: CoroutineScope,
    private val binFocus: FocusRequester,
    private val partFocus: FocusRequester,
    private val countFocus: FocusRequester,
    private val currentBin: MutableState<String?>,
    private val countMode: MutableState<CountMode?>,
    private val keyboardController: SoftwareKeyboardController?,
) {
    operator fun invoke() {
        // An unaccepted part gives an empty field, so the next scan starts clean.
        partText.value = currentPart.value.orEmpty()
        focusForm(
            scope, binFocus, partFocus, countFocus, currentBin, countMode, currentPart,
            keyboardController,
        )
    }
}

internal class ObserverRemoval(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes the observer from the lifecycle it was added to, so resumes after the screen has
     * left no longer move focus.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

// Moments, in milliseconds between each, at which the keypad is hidden again.
private val KEYPAD_HIDE_BEATS = longArrayOf(
    80L, 100L, 140L, 180L, 250L
)

// Hides the keypad now and once more after each beat, rather than only once.
internal suspend fun SoftwareKeyboardController?.hideWhileTheStepSettles() {
    // Six hides in all: one now, then one after each beat, the last about 750 ms after the first.
    this?.hide()
    for (beat in KEYPAD_HIDE_BEATS) {
        delay(beat)
        this?.hide()
    }
}
