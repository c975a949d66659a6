package com.solvoto.app.data

// The id of a recorded count; a count without one is an error here.
val RecordedScan.scanId: String
    get() = checkNotNull(id) { "Count has no id - the repository should have refused it" }
