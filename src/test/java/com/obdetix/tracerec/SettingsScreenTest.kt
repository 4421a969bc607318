/*
 * Robolectric tests of MainActivity's settings page: each opens Settings by its label, works rows
 * by their text, and reads the stored values back through GlobalProperties or the raw preferences.
 * Answers from the system are fed in directly. Picker results go through receiveResult, permission
 * answers through onRequestPermissionsResult, and overlay permission through ShadowSettings. Some
 * tests cross into other flows: a recording run through RecorderServiceRule, and a separate
 * audio-sources activity built from the intent the page starts. The folder and service rules are
 * set up before the activity rule launches MainActivity.
 */
package com.obdetix.tracerec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obdetix.tracerec.GlobalProperties.DarkThemeProperty
import com.obdetix.tracerec.GlobalProperties.PropertiesBoolean
import com.obdetix.tracerec.GlobalProperties.PropertiesInt
import com.obdetix.tracerec.GlobalProperties.PropertiesString
import com.obdetix.tracerec.GlobalProperties.ResolutionProperty
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val folder = TemporaryFolder()
    @get:Rule(order = 0) val recorder = RecorderServiceRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The preferences file the app's settings keys are written to, read here by key name.
     */
    private val prefs = app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
    private val gp = GlobalProperties(app)
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun openSettings() = rule.onNodeWithText(s(R.string.settings_title)).performClick()
    /**
     * Scrolls the row into view first, so rows beyond the first screen can be clicked.
     */
    private fun click(id: Int) = rule.onNodeWithText(s(id)).performScrollTo().performClick()
    /**
     * Opens the row's chooser, then picks the option by its displayed text.
     */
    private fun choose(id: Int, option: String) {
        click(id)
        rule.onNodeWithText(option).performScrollTo().performClick()
    }
    private fun lastToast() = ShadowToast.getTextOfLatestToast()
    /**
     * Calls the activity's result handler directly with no permission names and a single GRANTED
     * entry.
     */
    private fun granted(code: Int) = rule.activity.onRequestPermissionsResult(code, arrayOf(), intArrayOf(PackageManager.PERMISSION_GRANTED))

    @Test
    fun foldersAreChosenAndShown() {
        openSettings()
        // A document-tree URI whose tree id is "primary:Movies". The page shows it as
        // /storage/emulated/0/Movies/ under both folder rows.
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        for ((row, key) in listOf(R.string.setting_video_recordings_folder to PropertiesString.FOLDER_PATH, R.string.setting_audio_recordings_folder to PropertiesString.FOLDER_AUDIO_PATH)) {
            click(row)
            val picker = shadowOf(rule.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
            shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
            // The picked tree is stored as its URI string.
            assertEquals(tree.toString(), gp.getStringProperty(key, ""))
        }
        rule.onAllNodesWithText(s(R.string.current_dir_prefix) + "/storage/emulated/0/Movies/").assertCountEquals(2)
    }

    @Test
    fun recordingControlsWriteTheirKeys() {
        openSettings()
        // Audio only needs the microphone: asked first, set by MainActivity's result handler.
        click(R.string.setting_record_type_audio)
        val request = shadowOf(rule.activity).lastRequestedPermission
        // The request code is the ordinal of REQUEST_MODE_CHANGE. Audio mode is stored only when
        // the grant arrives.
        assertEquals(MainActivity.RecordingPermissionRequest.REQUEST_MODE_CHANGE.ordinal, request.requestCode)
        assertFalse(gp.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
        granted(request.requestCode)
        assertTrue(gp.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
        // Clicking toggles the microphone off.
        click(R.string.setting_mic_sound) // on since the first run
        choose(R.string.setting_resolution, s(R.string.resolution_height_format, 1080))
        choose(R.string.setting_quality, s(R.string.quality_100))
        choose(R.string.setting_fps, s(R.string.fps_60))
        choose(R.string.setting_sample_rate, s(R.string.sample_rate_hz_format, "48000"))
        choose(R.string.setting_segment_duration, s(R.string.segment_unlimited))
        click(R.string.setting_order_notice)
        assertFalse(gp.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true))
        assertEquals(ResolutionProperty._1080P_, gp.getResolution())
        // The 100% quality option is stored as scale 4. Frame rate and sample rate are stored as
        // strings, and "unlimited" segments as 0.
        assertEquals(4, gp.getIntProperty(PropertiesInt.QUALITY_SCALE, 0))
        assertEquals("60", gp.getStringProperty(PropertiesString.FPS_VALUE, ""))
        assertEquals("48000", gp.getStringProperty(PropertiesString.SAMPLE_RATE_VALUE, ""))
        assertEquals(0, prefs.getInt("segment_duration_min", 1))
        assertTrue(prefs.getBoolean("order_notice", false))
    }

    @Test
    fun streamingSettingsAndMissingUrlJump() {
        openSettings()
        click(R.string.setting_enable_stream)
        click(R.string.setting_stream_save_file)
        assertTrue(gp.getBooleanProperty(PropertiesBoolean.CHECK_STREAM, false))
        assertTrue(gp.getBooleanProperty(PropertiesBoolean.STREAM_SAVE_TO_FILE, false))
        // A start with no URL toasts and comes back here with the URL field highlighted.
        rule.onNodeWithText(s(R.string.nav_home)).performClick()
        // recordingStart is called on the UI thread straight from Home, without a click.
        rule.runOnUiThread { rule.activity.recordingStart() }
        assertEquals(s(R.string.stream_url_not_set_toast), lastToast())
        // The URL field arrives focused, and typing is stored at once.
        rule.onNodeWithTag("stream_url_setting").assertIsFocused().performTextInput("rtmp://stream.test/live")
        assertEquals("rtmp://stream.test/live", gp.getStringProperty(PropertiesString.STREAM_URL, ""))
        rule.onNode(hasSetTextAction() and hasText(s(R.string.stream_key_label))).performScrollTo().performTextInput("secret")
        // The key is read with getPrivateStringProperty. It is not shown as text until the show
        // toggle is clicked.
        assertEquals("secret", gp.getPrivateStringProperty(PropertiesString.STREAM_KEY, ""))
        rule.onAllNodesWithText("secret").assertCountEquals(0)
        rule.onNodeWithContentDescription(s(R.string.stream_key_show)).performClick()
        rule.onAllNodesWithText("secret").assertCountEquals(1)
    }

    @Test
    fun themeRecoloursLiveAndLanguageApplies() {
        openSettings()
        val activity = rule.activity
        // Reads the text colour that the group header is laid out with, so the assertion checks
        // the colour actually drawn.
        fun groupColour(): Color {
            val layout = mutableListOf<TextLayoutResult>()
            rule.onNodeWithText(s(R.string.group_general)).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layout) }
            return layout[0].layoutInput.style.color
        }
        assertEquals(lightColorScheme().primary, groupColour())
        // The page settles after a change: the licence status doesn't re-run the trial check on each composition.
        var trialChecks = 0
        // Counts writes to last_check_time. The assertion allows at most one while the page
        // recomposes after a theme change.
        val counter = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == "last_check_time") trialChecks++ }
        prefs.registerOnSharedPreferenceChangeListener(counter)
        choose(R.string.setting_theme, s(R.string.theme_dark))
        rule.waitForIdle()
        assertTrue("trial checked $trialChecks times", trialChecks <= 1)
        assertEquals(DarkThemeProperty.DARK, gp.getDarkTheme(false))
        assertEquals(darkColorScheme().primary, groupColour())
        // The theme is applied without recreating the activity.
        assertSame(activity, rule.activity)
        val german = Locale.GERMAN.getDisplayName(Locale.GERMAN)
        choose(R.string.setting_language, german)
        assertEquals("de", prefs.getString("app_language", ""))
        // The choice is stored as "de" and also set as the application locales in LocaleManager.
        assertEquals("de", app.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // Before Android 13 the process locale is set, and following the system again brings the system's back.
        val system = Locale.getDefault()
        // Under Android 12L, applying "de" sets the process default to German. "system" restores
        // the default captured before.
        withSdkInt(Build.VERSION_CODES.S_V2) {
            LocaleHelper.applyAppLanguage(app, "de")
            assertEquals(Locale.GERMAN, Locale.getDefault())
            LocaleHelper.applyAppLanguage(app, "system")
        }
        assertEquals(system, Locale.getDefault())
    }

    @Test
    fun floatingControlsNeedOverlayAndTakeOpacity() {
        openSettings()
        click(R.string.setting_floating_ball)
        // Without overlay permission, the switch toasts, opens the overlay permission screen and
        // stays off.
        assertEquals(s(R.string.toast_floating_permission_required), lastToast())
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(rule.activity).nextStartedActivity.action)
        assertFalse(prefs.getBoolean("custom_floating_controls", false))
        ShadowSettings.setCanDrawOverlays(true)
        click(R.string.setting_floating_ball)
        click(R.string.setting_hide_floating_on_recording)
        assertTrue(prefs.getBoolean("custom_floating_controls", false))
        assertTrue(prefs.getBoolean("hide_floating_on_recording", false))
        // Sets the opacity slider to 40 through its SetProgress action. The value is stored as the
        // int 40.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        assertEquals(40, prefs.getInt("floatingcontrolsopacity", 100))
        // updateFloatingOpacity put the widget up with the new value.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(rule.activity.getSystemService(WindowManager::class.java)).views
        // A ComposeView among the window manager's views shows the floating widget was added.
        assertTrue(windows.any { it is ComposeView })
    }

    @Test
    fun watermarkAsksLocationThenOverlay() {
        openSettings()
        click(R.string.setting_watermark)
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Watermark asks for location with request code 1001, which includes fine location.
        assertEquals(1001, request.requestCode)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        // A denial toasts and leaves the watermark off.
        rule.activity.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(s(R.string.location_permission_denied_toast), lastToast())
        assertFalse(prefs.getBoolean("show_video_watermark", false))
        // With overlays allowed, a grant for 1001 turns the watermark on. A second click turns it
        // off.
        ShadowSettings.setCanDrawOverlays(true)
        granted(1001)
        assertTrue(prefs.getBoolean("show_video_watermark", false))
        click(R.string.setting_watermark)
        assertFalse(prefs.getBoolean("show_video_watermark", true))
    }

    @Test
    fun cleanupCycleAndShizukuOptions() {
        openSettings()
        // One default for the page, the gallery and the sweep: 7 days.
        rule.onNodeWithText(s(R.string.cleanup_7_days)).assertExists()
        choose(R.string.setting_cleanup_cycle, s(R.string.cleanup_never))
        // "Never" is stored as 0.
        assertEquals(0, prefs.getInt("file_cleanup_cycle", 7))
        click(R.string.shizuku_enable_option)
        click(R.string.setting_record_option_phonecall)
        click(R.string.shizuku_auto_manage_option)
        // The auth key field is found as the editable node labelled with the option's text.
        rule.onNode(hasSetTextAction() and hasText(s(R.string.shizuku_auth_key_option))).performScrollTo().performTextInput("k1")
        for (p in listOf(PropertiesBoolean.SHIZUKU_ENABLE, PropertiesBoolean.SHIZUKU_RECORD_PHONECALL, PropertiesBoolean.SHIZUKU_AUTO_MANAGE)) {
            assertTrue(gp.getBooleanProperty(p, false))
        }
        assertEquals("k1", gp.getStringProperty(PropertiesString.SHIZUKU_AUTH_KEY, ""))
    }

    @Test
    @Config(shadows = [ScreenRecorderTest.DescriptorMuxer::class])
    fun finishNotificationSwitchReachesTheRecorder() {
        // There is no host rule in this class, so the grants and the audio folder are set here.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putBoolean("record_mode", true).putBoolean("check_sound_playback", false)
            .putString("folder_audio_path", folder.root.path).commit()
        openSettings()
        // Clicking turns the setting off, so a finish notification is expected.
        click(R.string.dontnotifyonfinish_option) // on since the first run
        assertFalse(gp.getBooleanProperty(PropertiesBoolean.DONT_NOTIFY_ON_FINISH, true))
        rule.onNodeWithText(s(R.string.nav_home)).performClick()
        rule.onNodeWithText(s(R.string.record_start)).performClick()
        // Runs the service that the start click asked for, then stops it from Home.
        recorder.runStarts()
        rule.waitForIdle()
        rule.onNodeWithText(s(R.string.record_stop)).performClick()
        rule.waitForIdle()
        // The single notification left is titled as an audio recording's finish.
        val finished = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(s(R.string.recording_audio_finished_title), finished.extras.getString("android.title"))
    }

    @Test
    fun audioSourcesScreenOpens() {
        openSettings()
        click(R.string.audio_sources_list)
        val intent = shadowOf(rule.activity).nextStartedActivity
        // Builds the audio-sources activity from the intent the row started. Unchecking the
        // preference in its only fragment writes straight to the shared preferences.
        Robolectric.buildActivity(AudioSourcesSettingsActivity::class.java, intent).setup().use { screen ->
            val fragment = screen.get().supportFragmentManager.fragments.single() as AudioSourcesSettingsFragment
            fragment.findPreference<androidx.preference.SwitchPreferenceCompat>("audio_source_media")!!.isChecked = false
        }
        assertFalse(prefs.getBoolean("audio_source_media", true))
    }

    @Test
    fun resetAsksThenRestoresDefaults() {
        openSettings()
        click(R.string.setting_mic_sound) // on since the first run
        choose(R.string.setting_theme, s(R.string.theme_dark))
        // Kept to check that a reset leaves the trial start time unchanged.
        val trialStart = prefs.getLong("first_launch_time", 0L)
        click(R.string.setting_reset_defaults)
        // Cancel leaves the microphone change in place.
        rule.onNodeWithText(s(R.string.dialog_cancel)).performClick()
        assertFalse(gp.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true))
        click(R.string.setting_reset_defaults)
        // OK restores the microphone default (on) and the follow-system theme, and toasts success.
        rule.onNodeWithText(s(R.string.dialog_ok)).performClick()
        rule.waitForIdle()
        assertEquals(s(R.string.toast_reset_success), lastToast())
        assertTrue(gp.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, false))
        assertEquals(DarkThemeProperty.FOLLOW_SYSTEM, gp.getDarkTheme(false))
        assertEquals(trialStart, prefs.getLong("first_launch_time", 0L))
    }
}
