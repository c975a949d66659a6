/*
 * Wraps one BinLocation under the field name location in a one-field data class.
 */
package com.solvoto.app.data

data class LocationResponse(val location: BinLocation)
