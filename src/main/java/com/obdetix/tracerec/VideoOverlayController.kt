package com.obdetix.tracerec

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * The watermark overlay window: WatermarkWidgetContent over other apps, bottom-anchored so its y
 * offset grows upward, at this session's spot; the one the widget's save dialog stored is its start.
 */
class VideoOverlayController(private val context: Context) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val watermarkManager = WatermarkManager(context)
    // Never shown: it only lends its lifecycle, ViewModel and saved-state owners to this window.
    private val owners = FloatingWidgetController(context)
    private var composeView: ComposeView? = null

    fun showOverlay() {
        if (!Settings.canDrawOverlays(context)) return
        // Only one watermark window is attached at a time.
        hideOverlay()
        if (!positionLoaded) {
            val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
            savedX = prefs.getInt("watermark_pos_x", savedX)
            savedY = prefs.getInt("watermark_pos_y", savedY)
            positionLoaded = true
        }
        val layoutParams = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            format = PixelFormat.TRANSLUCENT
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.BOTTOM or Gravity.START
            x = savedX
            y = savedY
        }
        val view = ComposeView(context).apply {
            setViewTreeLifecycleOwner(owners)
            setViewTreeViewModelStoreOwner(owners)
            setViewTreeSavedStateRegistryOwner(owners)
        }
        view.setContent {
            WatermarkWidgetContent(context, watermarkManager, windowManager, view) { composeView != null }
        }
        composeView = view
        try {
            windowManager.addView(view, layoutParams)
        } catch (e: Exception) {
            Log.e("VideoOverlayController", context.getString(R.string.log_add_watermark_view_failed), e)
            composeView = null
        }
    }

    fun hideOverlay() {
        composeView?.let {
            try {
                windowManager.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        composeView = null
        // The widget's own poll stops with its composition when the window goes, before it can
        // see the window hidden, so location updates are stopped here.
        watermarkManager.stopLocationUpdates()
    }

    companion object {
        /** The dragged spot, kept for this session; the save dialog persists it. */
        var savedX = 0
        var savedY = 0
        private var positionLoaded = false
    }
}
