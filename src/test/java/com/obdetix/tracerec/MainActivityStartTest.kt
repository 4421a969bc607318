/*
 * Covers MainActivity's first run. With empty preferences, a start writes defaults: custom quality
 * at scale 3, 480p, both sound sources on, 30 fps and a 44100 sample rate. It also shows the three
 * navigation labels. When a quality key is already stored, a start leaves stored values alone. A
 * separate test fixes how setDarkTheme keeps the live value, stored as a string under darktheme,
 * apart from the applied copy.
 */
package com.obdetix.tracerec

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.obdetix.tracerec.GlobalProperties.PropertiesBoolean
import com.obdetix.tracerec.GlobalProperties.PropertiesInt
import com.obdetix.tracerec.GlobalProperties.PropertiesString
import com.obdetix.tracerec.GlobalProperties.ResolutionProperty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @get:Rule(order = 0)
    val recorder = RecorderServiceRule()

    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunWritesDefaultsAndShowsThePager() {
        val props = GlobalProperties(composeRule.activity)
        // Each getter's default is the opposite of the expected value, so a pass shows the key was
        // actually written.
        assertTrue(props.getBooleanProperty(PropertiesBoolean.CUSTOM_QUALITY, false))
        assertEquals(3, props.getIntProperty(PropertiesInt.QUALITY_SCALE, 0))
        assertEquals(ResolutionProperty._480P_, props.getResolution())
        assertTrue(props.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, false))
        assertTrue(props.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, false))
        // Frame rate and sample rate are stored as strings.
        assertEquals("30", props.getStringProperty(PropertiesString.FPS_VALUE, ""))
        assertEquals("44100", props.getStringProperty(PropertiesString.SAMPLE_RATE_VALUE, ""))
        for (label in listOf(R.string.nav_home, R.string.nav_gallery, R.string.settings_title)) {
            composeRule.onNodeWithText(composeRule.activity.getString(label)).assertIsDisplayed()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class GlobalPropertiesRulesTest {
    @get:Rule
    val recorder = RecorderServiceRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aStoredQualityKeyMeansNoFirstRun() {
        val props = GlobalProperties(context)
        // Written before any activity, as an earlier run would have done. false and 5 differ from
        // the defaults, so any overwrite would show.
        props.setBooleanProperty(PropertiesBoolean.CUSTOM_QUALITY, false)
        props.setIntProperty(PropertiesInt.QUALITY_SCALE, 5)
        props.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The read defaults, 0 and true, are again opposite to the values that must survive.
        assertEquals(5, props.getIntProperty(PropertiesInt.QUALITY_SCALE, 0))
        assertEquals(false, props.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true))
    }

    @Test
    fun theLiveThemeIsWhatComposeReadsAndTheAppliedCopyIsApart() {
        val props = GlobalProperties(context)
        // false writes the live value: darktheme holds "dark", while the applied copy, read with
        // true, still gives FOLLOW_SYSTEM.
        props.setDarkTheme(false, GlobalProperties.DarkThemeProperty.DARK)
        assertEquals("dark", context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).getString("darktheme", null))
        assertEquals(GlobalProperties.DarkThemeProperty.FOLLOW_SYSTEM, props.getDarkTheme(true))
        // Writing the applied copy as well makes both reads DARK.
        props.setDarkTheme(true, GlobalProperties.DarkThemeProperty.DARK)
        assertEquals(props.getDarkTheme(false), props.getDarkTheme(true))
    }
}
