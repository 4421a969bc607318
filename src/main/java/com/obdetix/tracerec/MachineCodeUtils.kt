/*
 * Builds a device code in the form XXXX-XXXX-XXXX-XXXX from a SHA-256 hash of ANDROID_ID, board,
 * brand and model. The first 16 uppercase hex digits are grouped in fours, and any exception
 * returns an all-zero code instead.
 */
package com.obdetix.tracerec

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

object MachineCodeUtils {

    fun getMachineCode(context: Context): String {
        return try {
            // A null ANDROID_ID is replaced by fixed text so that hashing still goes ahead.
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "unknown_id"

            // Basic hardware info
            val hardwareInfo = androidId +
                    (Build.BOARD ?: "") +
                    (Build.BRAND ?: "") +
                    (Build.MODEL ?: "")

            val digest = MessageDigest.getInstance("SHA-256")
                .digest(hardwareInfo.toByteArray())

            // Each byte becomes two hex digits, so the 32-byte digest gives 64 characters before
            // they are cut to 16.
            val fullHex = digest.joinToString("") { "%02x".format(it) }
                .uppercase()

            // Take first 16 characters
            val short = if (fullHex.length >= 16) {
                fullHex.substring(0, 16)
            } else {
                fullHex.padEnd(16, '0')
            }

            // Format as XXXX-XXXX-XXXX-XXXX
            buildString {
                for (i in short.indices) {
                    append(short[i])
                    // A dash follows indices 3, 7 and 11 but not the last one, which makes a
                    // 19-character result.
                    if ((i + 1) % 4 == 0 && i != short.length - 1) {
                        append("-")
                    }
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            "0000-0000-0000-0000"
        }
    }
}
