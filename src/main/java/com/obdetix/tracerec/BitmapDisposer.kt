/*
 * Recycles the held bitmap when the Compose effect is disposed; a null bitmap does nothing.
 */
package com.obdetix.tracerec

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

private class BitmapDisposer(private val bitmap: Bitmap?) : DisposableEffectResult {
    override fun dispose() {
        bitmap?.recycle()
    }
}
