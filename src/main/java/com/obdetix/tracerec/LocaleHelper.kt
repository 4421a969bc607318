/*
 * Switches the app's display language from a short code. On API 33 and later it gives a
 * language-tag list to the system LocaleManager, which keeps a per-app locale setting. On older
 * versions it sets the JVM default locale and rewrites the configuration of the given context's
 * resources. Most codes map to the same tag, but "tl" becomes "fil", "tw" becomes Traditional
 * Chinese and "zh" becomes Simplified Chinese. Any other code falls back to the system language.
 */
package com.obdetix.tracerec

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object LocaleHelper {

    fun applyAppLanguage(context: Context, languageCode: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The safe cast gives null if the service is missing, and the ?. on every branch then
            // turns the assignment into a no-op.
            val localeManager = context.getSystemService(Context.LOCALE_SERVICE) as? LocaleManager

            // Only the listed codes are recognised. Setting an empty locale list clears the
            // per-app choice, so the system language applies again.
            when (languageCode) {
                "am" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("am") // አማርኛ
                "ar" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("ar")
                "bn" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("bn")
                "de" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("de")
                "en" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("en")
                "es" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("es")
                "fa" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("fa")
                "fr" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("fr")
                "hi" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("hi")
                "in" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("in")
                "it" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("it")
                "ja" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("ja")
                "jv" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("jv")
                "ko" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("ko")
                "pt" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("pt")
                "ru" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("ru")
                "sw" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("sw")
                "th" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("th")
                "tl" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("fil") // Filipino
                "tr" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("tr")
                "tw" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("zh-TW")
                "ur" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("ur")
                "vi" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("vi")
                "zh" -> localeManager?.applicationLocales = LocaleList.forLanguageTags("zh-CN")
                else -> localeManager?.applicationLocales = LocaleList.getEmptyLocaleList() // Follow system language
            }
        } else {
            // Pre-33 path with the same codes. Each maps to a Locale object, and an unknown code
            // takes the first system locale instead.
            val locale = when (languageCode) {
                "am" -> Locale("am") // አማርኛ (Amharic)
                "ar" -> Locale("ar") // العربية (Arabic)
                "bn" -> Locale("bn") // বাংলা (Bengali)
                "de" -> Locale.GERMAN // Deutsch (German Locale)
                "en" -> Locale.ENGLISH
                "es" -> Locale("es") // Español (Spanish)
                "fa" -> Locale("fa") // فارسی (Persian)
                "fr" -> Locale.FRENCH // Français (French Locale)
                "hi" -> Locale("hi") // हिन्दी (Hindi)
                "in" -> Locale("in") // Bahasa Indonesia (Indonesian)
                "it" -> Locale.ITALIAN // Italiano (Italian Locale)
                "ja" -> Locale.JAPANESE
                "jv" -> Locale("jv") // Javanese
                "ko" -> Locale.KOREAN
                "pt" -> Locale("pt") // Português (Portuguese)
                "ru" -> Locale("ru") // Русский (Russian)
                "sw" -> Locale("sw") // Swahili
                "th" -> Locale("th") // ไทย (Thai)
                "tl" -> Locale("fil") // Tagalog
                "tr" -> Locale("tr") // Türkçe (Turkish)
                "tw" -> Locale.TRADITIONAL_CHINESE
                "ur" -> Locale("ur") // اردو (Urdu)
                "vi" -> Locale("vi") // Tiếng Việt (Vietnamese)
                "zh" -> Locale.SIMPLIFIED_CHINESE
                else -> Resources.getSystem().configuration.locales[0] // Follow system default
            }

            // This changes the default locale for the whole process, so locale-sensitive
            // formatting that uses the default also follows the chosen language.
            Locale.setDefault(locale)
            // The context's current configuration object is changed in place and then pushed back
            // through updateConfiguration. Only this context's resources are updated, and text
            // that was already loaded is not refreshed by this call.
            val config = context.resources.configuration
            config.setLocale(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }
}
