package com.solvoto.app.data

/**
 * Outcome of a login attempt.
 */
sealed class LoginResult {
    /**
     * Success wraps the whole LoginResponse, token and optional fields included.
     */
    data class Success(val response: LoginResponse) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
