/*
 * Compose disposable-effect result that unregisters the preferences listener when the effect is
 * disposed.
 */
package com.obdetix.tracerec

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

class PrefsListenerDisposable(
	private val prefs: SharedPreferences,
	private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
	override fun dispose() {
		// Removal matches the registered listener instance.
		prefs.unregisterOnSharedPreferenceChangeListener(listener)
	}
}
