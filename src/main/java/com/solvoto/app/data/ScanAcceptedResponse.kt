package com.solvoto.app.data

/** POST /api/stocktake/scans, PATCH and DELETE /api/stocktake/scans/{id} return this. */
data class ScanAcceptedResponse(val scan: RecordedScan)
