/*
 * Checks what follows when the screen goes off during a recording and the user then unlocks. With
 * overlay permission, ResumeDialogActivity opens; without it, notification 2002 is posted.
 * Continuing from the dialog delivers a new intent to MainActivity. MainActivity then asks for
 * capture consent before starting the service, or restarts an audio-only recording without
 * consent. A recording the service had already stopped before the screen went off is not offered.
 */
package com.obdetix.tracerec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ScreenOffResumeTest {
    @get:Rule
    val recorder = RecorderServiceRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** Starts MainActivity (and [start]), has the service report a recording, then turns the screen off and unlocks. */
    private fun recordThenScreenOffAndUnlock(start: (MainActivity) -> Unit = {}) = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // start runs before the binder reports a recording, so it can change preferences and make
        // a start of its own.
        start(it.get())
        it.get().ActivityBinder().recordingStart(false)
        // Both broadcasts go through the app, and idling the main looper delivers them to the
        // receivers in this order.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper()
    }

    /** Answers the resume prompt with Continue; the activity gets the start it asks for. */
    private fun continueAfterUnlock(main: ActivityController<MainActivity>) {
        // The prompt must be ResumeDialogActivity, built from that exact intent so it sees the
        // same extras.
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(ResumeDialogActivity::class.java.name, ask.component?.className)
        Robolectric.buildActivity(ResumeDialogActivity::class.java, ask).setup()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Continue starts MainActivity again, and newIntent delivers that intent to the running
        // activity.
        main.newIntent(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun screenOffStopsAndContinuingAfterUnlockRecordsAgain() {
        // Overlay permission routes the prompt to the dialog activity; the notification test below
        // leaves it unset.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = recordThenScreenOffAndUnlock()
        // The stopped recording lets the resume start again: capture consent, then the service.
        continueAfterUnlock(main)
        // The resumed start first asks for capture consent, and an OK result with an empty intent
        // lets it reach the service.
        val consent = shadowOf(main.get()).nextStartedActivityForResult.intent
        shadowOf(main.get()).receiveResult(consent, Activity.RESULT_OK, Intent())
        assertEquals("com.obdetix.tracerec.START_RECORDING", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun anAudioOnlyStartWithoutConsentStillResumesAfterUnlock() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = recordThenScreenOffAndUnlock {
            // Set after the first run's defaults: audio only, with the microphone alone.
            app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("record_mode", true).putBoolean("check_sound_playback", false).putString("folder_audio_path", app.cacheDir.path).commit()
            // With these settings the start goes straight to the service under the no-video
            // action, with no consent asked.
            it.recordingStart()
            ShadowLooper.idleMainLooper()
        }
        // Drains the started services and keeps the last one with an action, which must be the
        // audio-only start.
        assertEquals("com.obdetix.tracerec.START_RECORDING_NOVIDEO", generateSequence { shadowOf(app).nextStartedService }.last { it.action != null }.action)
        continueAfterUnlock(main)
        // After Continue the same action comes again, with no consent step in between.
        assertEquals("com.obdetix.tracerec.START_RECORDING_NOVIDEO", shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun withoutOverlayPermissionUnlockPostsTheResumeNotification() {
        // Neither overlay permission nor any other permission is granted, so unlocking posts the
        // notification.
        recordThenScreenOffAndUnlock()
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002))
    }

    @Test
    fun aRecordingStoppedOutsideTheScreenIsNotOfferedAfterUnlock() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // The activity's own start comes first; the binder then reports a start and a stop, so
        // nothing is recording when the screen goes off.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.recordingStart()
        main.ActivityBinder().recordingStart(false)
        main.ActivityBinder().recordingStop(false) // the service ended it (its notification, say)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        ShadowLooper.idleMainLooper()
        // No resume notification is posted, because no recording was running.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2002))
    }
}
