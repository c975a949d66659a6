package com.solvoto.app.data

/**
 * Discriminated result for portal calls. [Ok] carries data; [Offline] means the portal could
 * not be reached; [Failed] is a refusal with a [Failed.message] and a [Failed.signedOut] flag.
 */
sealed class PortalResult<out T> {
    data class Ok<T>(val value: T) : PortalResult<T>()
    /**
     * Typed as PortalResult<Nothing>, this one object fits any PortalResult<T> through out T.
     */
    data object Offline : PortalResult<Nothing>()
    data class Failed(val message: String, val signedOut: Boolean = false) : PortalResult<Nothing>()
}
