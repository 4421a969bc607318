/*
 * Shows the audio-source settings from an XML resource and stores them in CaptureCapPreferences,
 * the file AudioFingerprintMatcher.start reads.
 */
package com.obdetix.tracerec

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat

class AudioSourcesSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        preferenceManager.sharedPreferencesName = "CaptureCapPreferences"
        setPreferencesFromResource(R.xml.settings_audio_sources, rootKey)
    }
}
