package com.obdetix.tracerec

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

object ShizukuConnectionHelper {

    /** True when the Shizuku service answers. */
    fun shizukuAvailable(): Boolean = Shizuku.pingBinder()

    fun hasShizukuPermission(context: Context): Boolean =
        Shizuku.pingBinder() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    /** Asks the Shizuku manager to start its service; key is the auth token its automation intents take. */
    fun startShizuku(context: Context, key: String) {
        val intent = Intent("moe.shizuku.privileged.api.START").apply {
            setPackage("moe.shizuku.privileged.api")
            putExtra("auth", key)
            addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
        }
        context.sendBroadcast(intent)
    }
}
