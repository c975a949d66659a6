package com.solvoto.app.data

/**
 * Signals that the portal is too old to support the requested call.
 */
internal class OutdatedPortalException : Exception()
