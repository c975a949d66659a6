package com.solvoto.app.data

import android.content.Context
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject
import retrofit2.HttpException

class AuthRepository(@Suppress("UNUSED_PARAMETER") context: Context) {

    /**
     * Sign in with the FOUR credentials a site manager has: company, site, username, password.
     */
    suspend fun login(
        companyName: String,
        siteName: String,
        username: String,
        password: String,
    ): LoginResult {
        // Blank checks run on the raw input. Only the password is sent untrimmed, so its spaces
        // count.
        if (companyName.isBlank() || siteName.isBlank() || username.isBlank() || password.isBlank()) {
            return LoginResult.Failure("Fill in company, site, username and password")
        }
        return try {
            val response = ApiClient.api.login(
                LoginRequest(
                    companyName = companyName.trim(),
                    siteName = siteName.trim(),
                    username = username.trim(),
                    password = password,
                )
            )
            LoginResult.Success(response)
        } catch (e: IOException) {
            LoginResult.Failure("Can't reach the portal - check wifi")
        } catch (e: HttpException) {
            when (e.code()) {
                401 -> LoginResult.Failure("Invalid company, site, username or password")
                // Access switched off for this login. Surface the portal's message when it gives one.
                403 -> LoginResult.Failure(e.errorFrom() ?: "This login has been turned off. Ask your administrator.")
                // The portal refuses this version of the app. Say so - it is not a wrong password.
                426 -> LoginResult.Failure(e.errorFrom() ?: "This version of the app is too old for this portal.")
                else -> LoginResult.Failure("Portal error ${e.code()}")
            }
        } catch (e: CancellationException) {
            // The caller has left: the sign-in stops here and reports nothing.
            throw e
        } catch (e: Exception) {
            // This catch must stay last so the narrower catches above handle their cases first.
            LoginResult.Failure("Something went wrong signing in")
        }
    }

    /** The portal's own "error" message from the response body, or null if there is none. */
    private fun HttpException.errorFrom(): String? = try {
        // An error body can be read only once. Non-JSON or unreadable bodies give null, so the
        // caller's fallback text is used.
        response()?.errorBody()?.string()
            ?.let { JSONObject(it).optString("error") }
            ?.takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
}
