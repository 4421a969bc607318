package com.obdetix.tracerec

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.CoroutineScope

/**
 * ClearFileLoop - Action class for periodic file cleanup
 * Encapsulates the loop that calls clearFile() once per interval while the scope is active
 */
class ClearFileLoop(
	private val appContext: Context,
	private val activity: MainActivity,
	private val intervalMillis: Long
) {
	
	suspend fun run(scope: CoroutineScope) {
		try {
			// If this throws, run returns and clearFile is never called.
			LicenseHelper.checkRegister(appContext)
		} catch (e: Exception) {
			e.printStackTrace()
			return
		}
		
		try {
			// The first clearFile runs immediately; each later one runs one intervalMillis after
			// the previous one returns.
			while (scope.isActive) {
				activity.clearFile()
				delay(intervalMillis)
			}
		} catch (e: Exception) {
			// Cancellation thrown from delay is also caught here, which ends the loop.
			e.printStackTrace()
		}
	}
}
