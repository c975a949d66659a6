/*
 * Holds a single count entry string in a one-field data class, giving value equality.
 */
package com.solvoto.app.data

data class CountEntryPayload(val countEntry: String)
