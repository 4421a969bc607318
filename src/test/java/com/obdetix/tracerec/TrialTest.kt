package com.obdetix.tracerec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The 14-day trial gates recording; activation asks the licence stand-in, which refuses. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS client fails to start with Conscrypt installed
class TrialTest {
    @get:Rule(order = 0)
    val recorder = RecorderServiceRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        StandInServer.stop()
    }

    /** Starts the app as if the trial began [hoursAgo] ago and the clock last read [clockBackHours] later than now. */
    private fun startApp(hoursAgo: Long, clockBackHours: Long = 0): MainActivity {
        LicenseHelper.initOrUpdateTrial(app)
        val prefs = app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
        val now = prefs.getLong("first_launch_time", 0)
        prefs.edit().putLong("first_launch_time", now - TimeUnit.HOURS.toMillis(hoursAgo))
            .putLong("last_check_time", now + TimeUnit.HOURS.toMillis(clockBackHours)).commit()
        lateinit var activity: MainActivity
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        return activity
    }

    @Test
    fun expiryBlocksAStartBehindTheDialogAndARefusedKeyLeavesItLocked() {
        StandInServer.start()
        val activity = startApp(hoursAgo = 15 * 24)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.trial_expired_toast)))
        activity.handleRecordAction(false)
        compose.onNodeWithText("Trial Expired").assertExists()
        assertNull(shadowOf(activity).nextStartedActivity)

        compose.onNodeWithText("License Key").performTextInput("AAAA-BBBB-CCCC")
        compose.onNodeWithText("OK").performClick()
        val refused = app.getString(R.string.toast_activation_failed, app.getString(R.string.error_verification_failed))
        waitOnMain { ShadowToast.showedToast(refused) }
        assertTrue(StandInServer.licenceChecks.get() > 0)
        assertFalse(LicenseHelper.isActivated(app))
        compose.onNodeWithText("Trial Expired").assertExists()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun nearExpiryStartWarnsAndRecords() {
        val activity = startApp(hoursAgo = 11 * 24 + 12)
        activity.handleRecordAction(false)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_trial_warning, 2L)))
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        assertEquals("com.obdetix.tracerec.START_RECORDING", shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun theStartUpRecheckRevokesAKeyTheServerRefuses() {
        StandInServer.start()
        LicenseHelper.saveActivation(app, "AAAA-BBBB-CCCC", LicenseHelper.DEFAULT_SERVER_URL)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitOnMain { !LicenseHelper.isActivated(app) }
        assertTrue(StandInServer.licenceChecks.get() > 0)
    }

    @Test
    fun clockMovedBackExpiresTheTrial() {
        startApp(hoursAgo = 24, clockBackHours = 24)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.trial_expired_toast)))
        assertTrue(LicenseHelper.isTrialExpired(app))
    }
}
