/*
 * Fills the content view with AudioSourcesSettingsFragment, adding it only on a fresh start,
 * because after recreation the fragment manager restores the fragment already there.
 */
package com.obdetix.tracerec

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Hosts AudioSourcesSettingsFragment, opened from the settings page. */
class AudioSourcesSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, AudioSourcesSettingsFragment()).commit()
        }
    }
}
