package com.solvoto.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import android.os.Handler
import android.os.Looper
import com.solvoto.app.data.ApiClient
import com.solvoto.app.data.SessionManager
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The portal replacement (stubs/portal.py), started once for the test JVM on a copy of its data
 * file. The surefire argLine trusts the certificate it makes.
 */
object Portal {
    private val dir = File("target/portal")
    private val data = File(dir, "portal-data.json")

    /** 127.0.0.1:PORT, as a user types it for "Other server". */
    val address: String by lazy {
        // Robolectric may load this object once per sandbox: the JVM keeps the one portal.
        System.getProperty("portal.address") ?: run {
            dir.mkdirs()
            File("stubs/portal-data.json").copyTo(data, overwrite = true)
            val process = ProcessBuilder("python3", "stubs/portal.py", "--port", "0", "--data", "$data", "--state", "$dir")
                .redirectError(File(dir, "portal.log")).start()
            // python3 may be a wrapper that starts the interpreter as its child.
            Runtime.getRuntime().addShutdownHook(Thread { process.descendants().forEach { it.destroy() }; process.destroy() })
            process.inputStream.bufferedReader().readLine().substringAfter("https://").trimEnd('/')
                .also { System.setProperty("portal.address", it) }
        }
    }

    /** Changes the data file; the portal reads it on every request. */
    fun edit(change: JsonObject.() -> Unit) {
        val json = JsonParser.parseString(data.readText()).asJsonObject
        json.change()
        data.writeText(json.toString())
    }

    /** Asks the portal replacement directly, as the signed-in user; with a body, a POST. */
    fun request(path: String, body: String? = null): JsonObject {
        val connection = URL("https://$address/$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${SessionManager.authToken}")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.write(body.toByteArray())
        }
        return JsonParser.parseString(connection.inputStream.bufferedReader().readText()).asJsonObject
    }

    /** A user of its own for a test, so that no other test's counts are in its way. */
    fun newUser(countEntry: String = "keypad"): String {
        val name = "counter${System.nanoTime()}"
        edit {
            getAsJsonArray("companies")[0].asJsonObject.getAsJsonArray("users").add(
                JsonParser.parseString("""{"username":"$name","password":"pw","countEntry":"$countEntry","enabled":true}""")
            )
        }
        return name
    }
}

private object MainThread : AbstractExecutorService() {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
    override fun shutdown() = Unit
    override fun shutdownNow() = emptyList<Runnable>()
    override fun isShutdown() = false
    override fun isTerminated() = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit) = true
}

/** MainActivity as the app starts it, against the portal replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Before
    fun freshProcess() {
        Portal.address
        // Kotlin objects outlive one test in the JVM; a new process starts signed out.
        SessionManager.clear()
        // On a device the screens' coroutines resume on the main thread (AndroidUiDispatcher); the
        // test rule's dispatcher resumes them on the thread that answers, so OkHttp answers there.
        val client = ApiClient::class.java.getDeclaredMethod("getClient").apply { isAccessible = true }.invoke(ApiClient)
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set((client as OkHttpClient).dispatcher, MainThread)
    }

    fun await(text: String) = app.waitUntil(20_000) {
        app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // The screen is small: what is below its edge is scrolled to first, as a user would.
    fun tap(text: String) = app.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    fun type(field: String, text: String) = app.onNodeWithText(field).performTextInput(text)

    fun scan(field: String, code: String) = app.onNode(hasText(field) and hasSetTextAction()).run {
        performTextReplacement(code)
        performImeAction()
    }

    fun chooseServer(address: String = Portal.address) {
        tap("Other server")
        app.onNodeWithText("Server address").performTextReplacement(address)
        tap("Use server")
    }

    /** From the app's start: the portal replacement, then the sign-in, up to the menu. */
    fun signIn(user: String = Portal.newUser(), site: String = "SYD1", password: String = "pw") {
        chooseServer()
        tap("Done")
        type("Company", "Acme Hardware")
        type("Site", site)
        type("Username", user)
        type("Password", password)
        tap("Sign in")
    }

    /** Back on the login screen, which remembers the portal, company and site. */
    fun signInAgain(user: String) {
        type("Username", user)
        type("Password", "pw")
        tap("Sign in")
        await("Exit App")
    }

    fun signInToMenu(user: String = Portal.newUser(), site: String = "SYD1") {
        signIn(user, site)
        await("Check Products")
    }
}
