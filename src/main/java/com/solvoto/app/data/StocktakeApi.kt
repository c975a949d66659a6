package com.solvoto.app.data

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The server endpoints this client uses. The base URL is supplied per instance.
 */
interface StocktakeApi {

    /**
     * This call is wrapped in Response, so a non-2xx status reaches the caller. The other calls
     * here return bare bodies and throw on one.
     */
    @GET("api/app-version")
    suspend fun appVersion(): Response<AppVersion>

    /**
     * This call takes no Authorization header because it is the one that obtains the token.
     */
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    /**
     * The header value is sent exactly as given, so any scheme prefix must already be in
     * bearerToken.
     */
    @GET("api/stocktakes/active")
    suspend fun activeStocktake(
        @Header("Authorization") bearerToken: String
    ): ActiveStocktakeResponse

    /**
     * Retrofit URL-encodes the barcode before placing it in the path.
     */
    @GET("api/parts/{barcode}")
    suspend fun findPart(
        @Header("Authorization") bearerToken: String,
        @Path("barcode") barcode: String
    ): PartResponse

    @GET("api/locations/{code}")
    suspend fun findLocation(
        @Header("Authorization") bearerToken: String,
        @Path("code") code: String
    ): LocationResponse

    /**
     * This call uses the same path as the two filtered calls below but sends no query parameter.
     */
    @GET("api/stocktake/{id}/my-scans")
    suspend fun myRecentScans(
        @Header("Authorization") bearerToken: String,
        @Path("id") stocktakeId: String
    ): MyScansResponse

    /** This user, this stocktake, this bin — the server does the filtering. */
    @GET("api/stocktake/{id}/my-scans")
    suspend fun myScansInBin(
        @Header("Authorization") bearerToken: String,
        @Path("id") stocktakeId: String,
        @Query("binLocation") binLocation: String
    ): MyScansResponse

    /** This user, this stocktake, this part — the server does the filtering. */
    @GET("api/stocktake/{id}/my-scans")
    suspend fun myScansOfPart(
        @Header("Authorization") bearerToken: String,
        @Path("id") stocktakeId: String,
        @Query("partBarcode") partBarcode: String
    ): MyScansResponse

    /**
     * Set the signed-in user's count-entry mode. The endpoint echoes the
     * applied value; throws on a non-2xx.
     */
    @POST("api/me/count-entry")
    suspend fun setCountEntry(
        @Header("Authorization") bearerToken: String,
        @Body payload: CountEntryPayload
    ): CountEntryPayload

    /**
     * voidScan and replaceScan address a scan by the id in the returned scan.
     */
    @POST("api/stocktake/scans")
    suspend fun submitScan(
        @Header("Authorization") bearerToken: String,
        @Body scan: ScanPayload
    ): ScanAcceptedResponse

    /** Voids a scan. */
    @DELETE("api/stocktake/scans/{id}")
    suspend fun voidScan(
        @Header("Authorization") bearerToken: String,
        @Path("id") scanId: String
    ): ScanAcceptedResponse

    /** Replace a scan's quantity. */
    @PATCH("api/stocktake/scans/{id}")
    suspend fun replaceScan(
        @Header("Authorization") bearerToken: String,
        @Path("id") scanId: String,
        @Body body: QuantityPayload
    ): ScanAcceptedResponse
}

// The part number when it says something the barcode does not, otherwise the barcode.
val Part.code: String
    get() = if (number.isBlank() || number.equals(barcode, ignoreCase = true)) {
        barcode
    } else {
        number
    }

/**
 * Yields "A1 - Aisle one" when the description adds something, but only "A1" when it is blank or
 * repeats the code.
 */
val BinLocation.label: String
    get() = if (nameAddsSomething(code, description)) "$code - $description" else code

// Is this name worth showing beside the code?
internal fun nameAddsSomething(code: String, description: String?): Boolean =
    !description.isNullOrBlank() && !description.equals(code, ignoreCase = true)
