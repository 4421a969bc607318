package com.obdetix.tracerec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenOffResumeTest {
    @get:Rule
    val recorder = RecorderServiceRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Starts MainActivity, has the service report a recording, then turns the screen off and unlocks. */
    private fun recordThenScreenOffAndUnlock() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        it.get().ActivityBinder().recordingStart(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun screenOffStopsAndContinuingAfterUnlockRecordsAgain() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = recordThenScreenOffAndUnlock()
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(ResumeDialogActivity::class.java.name, ask.component?.className)

        Robolectric.buildActivity(ResumeDialogActivity::class.java, ask).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The stopped recording lets the resume start again: capture consent, then the service.
        main.newIntent(shadowOf(app).nextStartedActivity)
        val consent = shadowOf(main.get()).nextStartedActivityForResult.intent
        shadowOf(main.get()).receiveResult(consent, Activity.RESULT_OK, Intent())
        assertEquals("com.obdetix.tracerec.START_RECORDING", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun withoutOverlayPermissionUnlockPostsTheResumeNotification() {
        recordThenScreenOffAndUnlock()
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002))
    }
}
