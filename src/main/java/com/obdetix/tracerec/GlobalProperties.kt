package com.obdetix.tracerec

import android.content.Context

/**
 * Typed settings kept in the "CaptureCapPreferences" file. Each entry is stored under its name in
 * lower case, e.g. PropertiesString.FOLDER_PATH under "folder_path".
 */
class GlobalProperties(context: Context) {

    private val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)

    enum class PropertiesBoolean {
        CHECK_SOUND_MIC, CHECK_SOUND_PLAYBACK, DISABLE_ANIMATIONS, CHECK_STREAM, STREAM_SAVE_TO_FILE,
        RECORD_MODE, SHIZUKU_ENABLE, SHIZUKU_RECORD_PHONECALL, SHIZUKU_AUTO_MANAGE, DONT_NOTIFY_ON_FINISH,
        CUSTOM_QUALITY, DONT_NOTIFY_ON_ROTATE, SOUND_CONTROL_NOTIFICATION, CUSTOM_FPS, CUSTOM_SAMPLE_RATE,
        DRAW_OVERLAY
    }

    enum class PropertiesString {
        FOLDER_PATH, FOLDER_AUDIO_PATH, SHIZUKU_AUTH_KEY, FPS_VALUE, SAMPLE_RATE_VALUE, STREAM_URL, STREAM_KEY
    }

    enum class PropertiesInt { QUALITY_SCALE }

    /** Video height in pixels for each choice. */
    enum class ResolutionProperty(val height: Int) { _480P_(480), _720P_(720), _1080P_(1080) }

    /** value is what the "darktheme" preference holds. */
    enum class DarkThemeProperty(val value: String) { DARK("dark"), LIGHT("light"), FOLLOW_SYSTEM("follow_system") }

    fun getBooleanPropertyName(property: PropertiesBoolean): String = property.name.lowercase()

    fun getBooleanProperty(property: PropertiesBoolean, defaultValue: Boolean): Boolean =
        prefs.getBoolean(getBooleanPropertyName(property), defaultValue)

    fun setBooleanProperty(property: PropertiesBoolean, value: Boolean) {
        prefs.edit().putBoolean(getBooleanPropertyName(property), value).apply()
    }

    fun getStringProperty(property: PropertiesString, defaultValue: String): String =
        prefs.getString(property.name.lowercase(), defaultValue) ?: defaultValue

    fun getPrivateStringProperty(property: PropertiesString, defaultValue: String): String =
        getStringProperty(property, defaultValue)

    fun setStringProperty(property: PropertiesString, value: String) {
        prefs.edit().putString(property.name.lowercase(), value).apply()
    }

    fun getIntProperty(property: PropertiesInt, defaultValue: Int): Int =
        prefs.getInt(property.name.lowercase(), defaultValue)

    fun setIntProperty(property: PropertiesInt, value: Int) {
        prefs.edit().putInt(property.name.lowercase(), value).apply()
    }

    fun getResolution(): ResolutionProperty {
        val name = prefs.getString("resolution", ResolutionProperty._480P_.name)
        return ResolutionProperty.entries.firstOrNull { it.name == name } ?: ResolutionProperty._480P_
    }

    fun setResolution(resolution: ResolutionProperty) {
        prefs.edit().putString("resolution", resolution.name).apply()
    }

    /**
     * applied = false reads "darktheme", the value the settings write and Compose follows live;
     * applied = true reads the copy the activity last applied at start.
     */
    fun getDarkTheme(applied: Boolean): DarkThemeProperty {
        val value = prefs.getString(darkThemeKey(applied), DarkThemeProperty.FOLLOW_SYSTEM.value)
        return DarkThemeProperty.entries.firstOrNull { it.value == value } ?: DarkThemeProperty.FOLLOW_SYSTEM
    }

    fun setDarkTheme(applied: Boolean, theme: DarkThemeProperty) {
        // commit, not apply: MainActivity exits the process right after storing the applied copy.
        prefs.edit().putString(darkThemeKey(applied), theme.value).commit()
    }

    private fun darkThemeKey(applied: Boolean) = if (applied) "darktheme_applied" else "darktheme"
}
