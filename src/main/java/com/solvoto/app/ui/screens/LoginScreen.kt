/*
 * Signs the user in to a portal from an editable form, with the portal chosen or typed in through
 * dialogs shown over it. The portal choice is held in region and server state read from
 * LoginPreferences, and changing either points ApiClient at the new URL and checks that portal for
 * a newer build. signIn passes the four fields to AuthRepository. A success stores the company and
 * site and hands the response to onLoggedIn. A failure shows the message under the password field.
 */
package com.solvoto.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvoto.app.R
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.AppVersion
import com.solvoto.app.data.AuthRepository
import com.solvoto.app.data.LoginPreferences
import com.solvoto.app.data.LoginResponse
import com.solvoto.app.data.LoginResult
import com.solvoto.app.ui.theme.StockAmber40
import com.solvoto.app.ui.theme.StockBlue40
import com.solvoto.app.ui.theme.StockError
import kotlinx.coroutines.launch

/**
 * Sign-in: the portal, then the company, site, username and password. A success is handed to
 * [onLoggedIn].
 */
@Composable
fun LoginScreen(onLoggedIn: (LoginResponse) -> Unit) {
    val context = LocalContext.current
    // remember keeps one repository for as long as the screen stays in composition, rather than a
    // new one on each recomposition.
    val repository = remember { AuthRepository(context) }
    // Sign-in runs in this scope, which is cancelled when the screen leaves composition, taking
    // any login still under way with it.
    val scope = rememberCoroutineScope()

    // Both values start from what is stored, and portalChanged reads them again after the user
    // picks a portal.
    var region by remember { mutableStateOf(LoginPreferences.region(context)) }
    var server by remember { mutableStateOf(LoginPreferences.customServer(context)) }
    // With no portal stored the chooser opens by itself, and can't be dismissed until one is chosen.
    var choosing by remember { mutableStateOf(region == null && server == null) }
    var enteringServer by remember { mutableStateOf(false) }

    // Company and site are prefilled from the last successful sign-in, while username and password
    // always start empty.
    var company by remember { mutableStateOf(LoginPreferences.lastCompany(context)) }
    var site by remember { mutableStateOf(LoginPreferences.lastSite(context)) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only checkForNewerBuild below is handed this state, and while it holds null no update card
    // is drawn.
    val update = remember { mutableStateOf<AppVersion?>(null) }

    // Talk to the chosen portal from now on, and ask it whether it offers a newer build.
    LaunchedEffect(region, server) {
        // The effect is keyed on region and server, so it runs again whenever portalChanged
        // changes either one. With no URL stored yet, nothing is pointed at or checked.
        val url = LoginPreferences.serverUrl(context) ?: return@LaunchedEffect
        ApiClient.pointAt(url)
        // This runs after pointAt, so the build check goes to the portal just chosen.
        checkForNewerBuild(update)
    }

    // A new portal forgets the remembered company and site, so the fields follow.
    fun portalChanged() {
        region = LoginPreferences.region(context)
        server = LoginPreferences.customServer(context)
        company = LoginPreferences.lastCompany(context)
        site = LoginPreferences.lastSite(context)
        error = null
    }

    // This guard stops a second login when Done on the password field and the button fire close
    // together. The button is disabled while signingIn is true, but the keyboard action is not.
    fun signIn() {
        if (signingIn) return
        signingIn = true
        error = null
        scope.launch {
            when (val result = repository.login(company, site, username, password)) {
                is LoginResult.Success -> {
                    // Company and site are stored only after a success, so a failed attempt leaves
                    // the earlier ones prefilled next time.
                    LoginPreferences.remember(context, company, site)
                    onLoggedIn(result.response)
                }
                is LoginResult.Failure -> error = result.message
            }
            // Cleared after either outcome, which enables the button again and brings back its
            // label.
            signingIn = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.app_name), fontSize = 26.sp, fontWeight = FontWeight.Bold, color = StockBlue40)
        // The badge gets no error of its own here, and a tap reopens the portal chooser by setting
        // choosing.
        RegionBadge(region = region, server = server, error = null, onChange = { choosing = true })

        // For example, once checkForNewerBuild stores an AppVersion, its latestName and
        // downloadUrl appear in an amber card above the fields.
        update.value?.let {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = StockAmber40.copy(alpha = 0.1f))
            ) {
                Text(
                    "Version ${it.latestName} is available at ${it.downloadUrl}",
                    modifier = Modifier.padding(12.dp),
                    fontSize = 13.sp,
                    color = StockAmber40
                )
            }
        }

        // These three fields move focus onward with Next, and only the password field signs in on
        // Done.
        LoginField("Company", company, { company = it })
        LoginField("Site", site, { site = it })
        LoginField("Username", username, { username = it })
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { signIn() }),
            modifier = Modifier.fillMaxWidth()
        )

        // This holds the last failure message, which each new attempt clears, and so does
        // portalChanged.
        error?.let { Text(it, fontSize = 13.sp, color = StockError) }

        Button(
            onClick = ::signIn,
            enabled = !signingIn,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StockBlue40)
        ) {
            // The spinner replaces the label for the whole attempt.
            if (signingIn) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Text("Sign in", fontSize = 16.sp)
            }
        }
    }

    // The server dialog takes precedence over the chooser. Because choosing stays true meanwhile,
    // saving or dismissing the server dialog brings the chooser back. Picking a region also leaves
    // the chooser open until it is dismissed.
    if (enteringServer) {
        CustomServerDialog(
            server = server,
            onSave = {
                LoginPreferences.setCustomServer(context, it)
                portalChanged()
                enteringServer = false
            },
            onDismiss = { enteringServer = false }
        )
    } else if (choosing) {
        RegionChooser(
            region = region,
            server = server,
            onPick = {
                LoginPreferences.setRegion(context, it)
                portalChanged()
            },
            onOther = { enteringServer = true },
            onDismiss = { choosing = false }
        )
    }
}

/**
 * Used for company, site and username, with Next moving focus on to the following field.
 */
@Composable
private fun LoginField(label: String, value: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        modifier = Modifier.fillMaxWidth()
    )
}
