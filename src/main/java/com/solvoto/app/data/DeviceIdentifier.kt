package com.solvoto.app.data

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Supplies the device identifier.
 *
 * A hand-held serial is used whenever one can be read: first the build serial
 * from Zebra's OEMInfo content provider, then `Build.SERIAL` on devices before
 * Android 8. When neither gives a value, the Android ID is used instead.
 */
object DeviceIdentifier {

    private const val TAG = "DeviceIdentifier"

    /** Android ID, the fallback identifier. */
    const val SOURCE_ANDROID_ID = "android_id"

    /** A hand-held serial, read from OEMInfo or from `Build.SERIAL`. */
    const val SOURCE_SERIAL = "serial"

    /** OEMInfo's build serial. */
    private const val SERIAL_URI = "content://oem_info/oem.zebra.secure/build_serial"

    /**
     * id is never empty: a trimmed serial, a trimmed Android ID, or "unknown".
     */
    data class Identity(
        val id: String,
        /** One of the SOURCE_* constants. */
        val source: String,
        /** The device model. */
        val model: String,
    )

    /**
     * Volatile so a value cached on an IO thread is seen by later callers. Two callers racing the
     * first call can both run the chain; the later write wins.
     */
    @Volatile
    private var resolved: Identity? = null

    /** Resolve once per process and cache. */
    suspend fun resolve(context: Context): Identity {
        // Once cached, answers without switching dispatcher.
        resolved?.let { return it }
        // The provider query and the settings read block, so they run off the caller's thread.
        return withContext(Dispatchers.IO) {
            val app = context.applicationContext

            // Each source is tried in turn and only a real value ends the chain.
            val serial = zebraSerial(app) ?: legacyBuildSerial()

            val identity = if (serial != null) {
                Identity(serial, SOURCE_SERIAL, Build.MODEL)
            } else {
                Identity(androidId(app), SOURCE_ANDROID_ID, Build.MODEL)
            }
            Log.i(TAG, "Identified by ${identity.source}: ${identity.id} (${identity.model})")
            // Cached whatever source won, so a failed OEMInfo read keeps the Android ID for the
            // rest of the process.
            resolved = identity
            identity
        }
    }

    /** Last four characters of a device id, zero-padded to four. */
    fun shortId(deviceId: String): String =
        deviceId.takeLast(4).padStart(4, '0')

    /**
     * Build serial read through Zebra's OEMInfo content provider, or null when it
     * cannot be read for any reason.
     */
    private fun zebraSerial(context: Context): String? = try {
        val cursor = context.contentResolver.query(Uri.parse(SERIAL_URI), null, null, null, null)
        if (cursor == null) {
            Log.w(TAG, "OEMInfo returned no cursor - provider not visible or not present")
            null
        } else {
            cursor.use {
                when {
                    // A cursor with no rows means the provider is reachable but access was not
                    // granted.
                    it.count < 1 -> {
                        Log.w(TAG, "OEMInfo answered with no rows - this app is not cleared " +
                            "through MX Access Manager for $SERIAL_URI")
                        null
                    }
                    !it.moveToFirst() || it.columnCount == 0 -> {
                        Log.w(TAG, "OEMInfo has no column for build_serial on this device")
                        null
                    }
                    else -> it.getString(0)?.trim()?.takeIf(String::isNotEmpty)
                }
            }
        }
    } catch (e: SecurityException) {
        Log.w(TAG, "OEMInfo refused us: ${e.message}")
        null
    } catch (e: Exception) {
        // Any other failure only skips this source, so resolve still falls through to the next
        // one.
        Log.w(TAG, "OEMInfo failed: ${e.message}")
        null
    }

    /**
     * `Build.SERIAL`, read only before Android 8. null from Android 8 on, and
     * when the value is empty or "unknown".
     */
    private fun legacyBuildSerial(): String? {
        // From Android 8 the field gives no usable serial, so it is not read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return null
        @Suppress("DEPRECATION")
        val serial = Build.SERIAL?.trim()?.takeIf { it.isNotEmpty() && !it.equals("unknown", true) }
        if (serial != null) Log.i(TAG, "Serial from Build.SERIAL (pre-Android 8): $serial")
        return serial
    }

    /** The fallback: the Android ID, or "unknown" when there is none. */
    private fun androidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: "unknown"
}
