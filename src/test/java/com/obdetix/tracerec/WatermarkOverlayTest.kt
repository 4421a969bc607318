package com.obdetix.tracerec

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLocationManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WatermarkOverlayTest {
    @get:Rule(order = 0)
    val recorder = RecorderServiceRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun recordingShowsTimeAndPlaceAtTheSavedSpotAndADraggedSpotLastsTheSession() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val prefs = app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        prefs.edit().putInt("watermark_pos_x", 40).putInt("watermark_pos_y", 30).commit() // an earlier session's saved spot
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        fun shownAt() = (windows.views.filterIsInstance<ComposeView>().single().layoutParams as WindowManager.LayoutParams).let { listOf(it.x, it.y) }
        fun saved() = listOf(prefs.getInt("watermark_pos_x", 0), prefs.getInt("watermark_pos_y", 0))

        // What the recording service reports once it records.
        activity.ActivityBinder().recordingStart(false)
        assertEquals(listOf(40, 30), shownAt())
        compose.onNodeWithText(SimpleDateFormat("yyyy-MM-dd").format(Date()), substring = true).assertExists()
        compose.onNodeWithText(app.getString(R.string.watermark_gps_locating)).assertExists()
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5074; longitude = -0.1278 })
        compose.waitUntil(3000) { compose.onAllNodesWithText("Lat: 51.5074, Lng: -0.1278").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lat: 51.5074, Lng: -0.1278").performTouchInput { swipe(center, center + Offset(120f, -90f)) }
        compose.onNodeWithText(app.getString(R.string.dialog_ok)).performClick()
        val kept = saved()
        assertTrue("saved at $kept", kept != listOf(40, 30) && kept == shownAt())

        // A drag that is not saved still holds for this session.
        compose.onNodeWithText("Lat: 51.5074, Lng: -0.1278").performTouchInput { swipe(center, center + Offset(-60f, 50f)) }
        compose.onNodeWithText(app.getString(R.string.action_cancel)).performClick()
        val session = shownAt()
        activity.ActivityBinder().recordingStop(false)
        assertEquals(0, windows.views.filterIsInstance<ComposeView>().size)
        activity.ActivityBinder().recordingStart(false)
        assertEquals(session, shownAt())
        assertEquals(kept, saved())
        assertTrue(session != kept)
    }

    @Test
    @Config(shadows = [FineGps::class])
    fun coarseLocationGrantedWhileShownLocatesByNetwork() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val watermark = WatermarkManager(app)
        // The overlay's one-second ticks, before and after the user allows the coarse location.
        watermark.startLocationUpdates()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        watermark.startLocationUpdates()
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 48.8566; longitude = 2.3522 })
        waitOnMain { watermark.getFormattedWatermarkText().endsWith("Lat: 48.8566, Lng: 2.3522") }
    }

    /** The phone's location service: the GPS provider needs the fine permission. */
    @Implements(LocationManager::class)
    class FineGps : ShadowLocationManager() {
        @Implementation
        override fun getLastKnownLocation(provider: String?): Location? {
            val fine = ApplicationProvider.getApplicationContext<Context>().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            if (provider == LocationManager.GPS_PROVIDER && fine != PackageManager.PERMISSION_GRANTED) throw SecurityException("$provider needs the fine permission")
            return super.getLastKnownLocation(provider)
        }
    }
}
