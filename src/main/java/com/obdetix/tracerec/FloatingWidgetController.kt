/*
 * Shows recording controls as a Compose view drawn over other apps through WindowManager, and
 * passes its start and stop taps to MainActivity or straight to the ScreenRecorder service. The
 * controller is its own lifecycle, view-model store and saved-state owner, and it moves itself to
 * resumed when constructed, so a ComposeView created outside any activity can compose. showOverlay
 * builds and adds the view, updateRecordingState reapplies position and content to that view, and
 * hideOverlay removes it. The recording and paused flags are Compose state, and the window
 * position lives in the companion, shared by all instances.
 */
package com.obdetix.tracerec

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.obdetix.tracerec.ui.theme.TraceRecTheme

class FloatingWidgetController(
    private val context: Context
) : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {

    private var windowManager: WindowManager? = null
    private var floatingView: ComposeView? = null

    /**
     * Set true only after addView succeeds, and reset when adding fails or the overlay is hidden.
     */
    private var isShowingState: Boolean = false
    /**
     * Backed by mutableStateOf, so content lambdas that read these fields while composing
     * recompose when they change.
     */
    private var isRecordingState by mutableStateOf(false)
    private var isPausedState by mutableStateOf(false)

    fun isShowing(): Boolean {
        // Both checks are needed because floatingView is nulled on a failed add and on hide.
        return isShowingState && floatingView != null
    }

    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = lifecycleRegistry

    override val viewModelStore: ViewModelStore = ViewModelStore()

    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    init {
        // Restores with no saved bundle before the lifecycle events below, since the registry
        // expects restore before its owner starts.
        savedStateRegistryController.performRestore(null)
        // The lifecycle goes to RESUMED once and is never moved down in this class, so hiding and
        // showing again reuse the same active owner.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    // Posición persistente del overlay, compartida entre instancias
    companion object {
        /**
         * Pixel offsets from the top-left corner, read by showOverlay and updateRecordingState;
         * nothing in this class writes them.
         */
        var savedX = 100
        var savedY = 300
    }

    // Lee la preferencia de opacidad (0-100) desde SharedPreferences y la convierte a 0f-1f
    private fun getOpacityPreference(): Float {
        val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        val opacityPercent = prefs.getInt("floatingcontrolsopacity", 100)
        // For example, a stored 75 gives 0.75f, and the default of 100 gives a fully opaque 1f.
        return opacityPercent / 100f
    }

    /**
     * Reloads the overlay with the last recording flags, for example after opacity changes. It
     * recomposes an existing view or creates one. When the custom_floating_controls preference is
     * off or permission is missing, it does nothing and leaves any shown overlay in place.
     */
    fun updateOpacity() {
        val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        val shouldShow = prefs.getBoolean("custom_floating_controls", false)
        val hasPermission = Settings.canDrawOverlays(context)

        if (shouldShow && hasPermission) {
            if (this.isShowing()) {
                updateRecordingState(isRecordingState, isPausedState)
            } else {
                showOverlay(isRecordingState, isPausedState)
            }
        }
    }

    /**
     * Always stores the flags. Only when a view is attached does it move the view back to
     * savedX/savedY and replace its content with a freshly read opacity.
     */
    fun updateRecordingState(isRecording: Boolean, isPaused: Boolean = false) {
        this.isRecordingState = isRecording
        this.isPausedState = isPaused

        floatingView?.let { view ->
            if (windowManager != null) {
                // The cast holds because showOverlay attached this view with
                // WindowManager.LayoutParams.
                val params = view.layoutParams as WindowManager.LayoutParams
                params.x = savedX
                params.y = savedY
                windowManager?.updateViewLayout(view, params)

                val currentOpacity = getOpacityPreference()
                floatingView?.setContent {
                    TraceRecTheme {
                        CircularFloatingWidgetContent(
                            isRecordingState = this.isRecordingState,
                            isPausedState = isPausedState,
                            controlsOpacity = currentOpacity,
                            onStartRecording = ::startRecording,
                            onStopRecording = {
                                val activity = context as? MainActivity
                                if (activity != null) {
                                    activity.runOnUiThread {
                                        // The current paused flag is passed here, while the stop
                                        // callback that showOverlay builds passes true. If the
                                        // context is not a MainActivity, the tap has no effect.
                                        activity.handleRecordAction(this@FloatingWidgetController.isPausedState)
                                    }
                                }
                            },
                            windowManager = windowManager,
                            floatingView = floatingView
                        )
                    }
                }
            }
        }
    }

    /**
     * Goes through the activity's UI thread when the controller was built with MainActivity.
     * Otherwise it sends ACTION_START to ScreenRecorder.
     */
    private fun startRecording() {
        val activity = context as? MainActivity
        if (activity != null) {
            activity.runOnUiThread {
                activity.recordingStart()
            }
        } else {
            // Sin actividad: arrancar la grabación directamente en el servicio
            val intent = Intent(context, ScreenRecorder::class.java)
            intent.action = ScreenRecorder.ACTION_START
            // A service started this way must call startForeground shortly afterwards, as the
            // platform requires.
            context.startForegroundService(intent)
        }
    }

    fun showOverlay(isRecording: Boolean = false, isPaused: Boolean = false) {
        // The flags are stored before the permission check, so a later updateOpacity still uses
        // them.
        this.isRecordingState = isRecording
        this.isPausedState = isPaused

        if (!Settings.canDrawOverlays(context)) return

        // Removing the previous view first keeps at most one overlay window per controller, so
        // repeated calls replace the window rather than stack copies.
        hideOverlay()

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Parámetros de la ventana del overlay
        val layoutParams = WindowManager.LayoutParams().apply {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // NOT_FOCUSABLE keeps key focus and outside touches with the app underneath.
            // LAYOUT_IN_SCREEN places the window relative to the whole screen.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            format = PixelFormat.TRANSLUCENT
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            gravity = Gravity.TOP or Gravity.START
            x = savedX
            y = savedY
        }

        // Records that recording was running when the overlay was shown from here. apply() writes
        // asynchronously.
        if (isRecordingState) {
            context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("custom_isstartfromfloating", true)
                .apply()
        }

        val currentOpacity = getOpacityPreference()

        // Crear ComposeView para mostrar los botones del overlay
        val view = ComposeView(context).apply {
            // These owners must be set before the view is attached to the window, because there is
            // no activity to supply them.
            setViewTreeLifecycleOwner(this@FloatingWidgetController)
            setViewTreeViewModelStoreOwner(this@FloatingWidgetController)
            setViewTreeSavedStateRegistryOwner(this@FloatingWidgetController)
            setContent {
                TraceRecTheme {
                    // This lambda first composes when the view attaches, which is after
                    // floatingView has been assigned below.
                    CircularFloatingWidgetContent(
                        isRecordingState = this@FloatingWidgetController.isRecordingState,
                        isPausedState = isPausedState,
                        controlsOpacity = currentOpacity,
                        onStartRecording = ::startRecording,
                        onStopRecording = {
                            val act = context as? MainActivity
                            if (act != null) {
                                act.runOnUiThread {
                                    act.handleRecordAction(true)
                                }
                            }
                        },
                        windowManager = windowManager,
                        floatingView = floatingView
                    )
                }
            }
        }

        // Assigned before addView so isShowing and the content can see it; it is cleared again if
        // adding fails.
        floatingView = view

        try {
            // addView can throw, for example if permission was revoked. The error is logged and
            // the controller is left hidden.
            windowManager?.addView(view, layoutParams)
            isShowingState = true
        } catch (e: Exception) {
            Log.e("FloatingWidgetController", "Add floating view failed.", e)
            floatingView = null
            isShowingState = false
        }
    }

    /**
     * With no view, this only resets the fields. A failed removeView is printed, and the fields
     * are cleared anyway.
     */
    fun hideOverlay() {
        floatingView?.let {
            try {
                windowManager?.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        floatingView = null
        isShowingState = false
    }
}
