/*
 * Plays the alarm tone in a loop, or the default ringtone when no alarm tone is set. It keeps the
 * tone in one shared field until stopAlert stops and drops it.
 */
package com.obdetix.tracerec

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager

/** The sound alert: rings the default alarm tone in a loop until stopped. */
object AlertUtils {

    private var ringtone: Ringtone? = null

    fun startAlert(context: Context) {
        if (isRinging()) return
        val uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)?.apply {
            isLooping = true
            play()
        }
    }

    /**
     * Tracks whether a tone is held, not whether it is still playing.
     */
    fun isRinging(): Boolean = ringtone != null

    fun stopAlert(context: Context) {
        ringtone?.stop()
        ringtone = null
    }
}
