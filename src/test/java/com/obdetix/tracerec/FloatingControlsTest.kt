/*
 * Drives MainActivity through Robolectric's lifecycle, with overlay and permission grants, to
 * check the floating controls. The controls are a ComposeView added to the window manager, present
 * only while the activity is stopped. Their start button must ask for screen-capture consent, and
 * their button must mirror the state the binder reports. A second test shows the controls from
 * FloatingWidgetController alone and expects its start to reach the service as an intent. The
 * service rule runs first so the activity binds to a created ScreenRecorder.
 */
package com.obdetix.tracerec

import android.Manifest
import android.app.Application
import android.content.Context
import android.media.projection.MediaProjectionManager
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingControlsTest {
    @get:Rule(order = 0)
    val recorder = RecorderServiceRule()

    /**
     * Launches no activity and finds Compose nodes in whatever windows exist, including the
     * overlay's.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun leavingTheAppShowsTheControlsReturningHidesThemAndTheirStartAsksForCapture() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // Written before setup so the activity reads it when it starts.
        app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).edit().putBoolean("custom_floating_controls", true).apply()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The shadow lists every view added through this window manager, so the count of
        // ComposeViews is the count of overlays shown.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(controller.get().windowManager)
        assertEquals(0, windows.views.filterIsInstance<ComposeView>().size)

        // Stopping the activity is expected to add the overlay, and restart plus resume to remove
        // it again.
        controller.pause().stop()
        assertEquals(1, windows.views.filterIsInstance<ComposeView>().size)
        controller.restart().resume()
        assertEquals(0, windows.views.filterIsInstance<ComposeView>().size)

        controller.pause().stop()
        // With the activity stopped, the start button found here is the overlay's.
        compose.onNodeWithContentDescription(app.getString(R.string.record_start)).performClick()
        val consent = app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()
        // Only the component is compared: the activity must start, for a result, the consent
        // screen that MediaProjectionManager's intent targets.
        assertEquals(consent.component, shadowOf(controller.get()).nextStartedActivityForResult.intent.component)

        // The button follows what the service reports, whichever side started or stopped the recording.
        controller.get().ActivityBinder().recordingStart(false)
        compose.onNodeWithContentDescription(app.getString(R.string.record_stop)).assertExists()
        controller.get().ActivityBinder().recordingStop(false)
        compose.onNodeWithContentDescription(app.getString(R.string.record_start)).assertExists()
        // Unless it is to hide while recording.
        app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).edit().putBoolean("hide_floating_on_recording", true).apply()
        // With hide_floating_on_recording set, a reported start removes the button instead of
        // turning it into stop.
        controller.get().ActivityBinder().recordingStart(false)
        compose.onAllNodesWithContentDescription(app.getString(R.string.record_stop)).assertCountEquals(0)
    }

    @Test
    fun controlsWithoutAnActivityStillStartTheServiceAfterAnUpdate() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowSettings.setCanDrawOverlays(true)
        // No activity exists here, so the controls have only the application context to start the
        // service from.
        val controls = FloatingWidgetController(app)
        controls.showOverlay()
        // Setting the state to not recording first makes the button show start.
        controls.updateRecordingState(false)
        compose.onNodeWithContentDescription(app.getString(R.string.record_start)).performClick()
        // The shadow records the started service intent without running it, and the action is
        // compared as a literal string.
        assertEquals("com.obdetix.tracerec.START_RECORDING", shadowOf(app).nextStartedService.action)
    }
}
