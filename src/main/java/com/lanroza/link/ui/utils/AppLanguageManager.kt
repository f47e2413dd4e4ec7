/*
 * Stores the chosen UI language in ProfilePrefs and applies it to the running app, with every tag
 * normalized to zh-Hant-TW, zh-Hans or en. The current language comes from the saved preference,
 * then the locale the platform reports for the app, then the system default. Applying happens only
 * when the normalized target differs from the applied locale.
 */
package com.lanroza.link.ui.utils

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object AppLanguageManager {
    fun getCurrentLanguageTag(context: Context): String {
        val saved = ProfilePrefs.load(context).languageTag.trim()
        // An unrecognized saved tag still yields a value, because normalizeTag maps "fr" to
        // "zh-Hans".
        if (saved.isNotBlank()) return normalizeTag(saved)
        val applied = getAppliedLanguageTag(context)
        if (applied.isNotBlank()) return normalizeTag(applied)
        return getSystemDefaultLanguageTag()
    }

    fun setLanguage(context: Context, tag: String) {
        val normalized = normalizeTag(tag)
        // The tag is saved before applying, so prefs already hold the new tag by the time
        // applyRuntimeLanguage recreates the Activity.
        ProfilePrefs.update(context) { it.copy(languageTag = normalized) }
        applyRuntimeLanguage(context = context, languageTag = normalized, recreateActivity = true)
    }

    fun applySavedLanguage(context: Context) {
        val tag = getCurrentLanguageTag(context)
        // Passing false means this never recreates the Activity, so it can run during Activity
        // setup without starting another recreate.
        applyRuntimeLanguage(context = context, languageTag = tag, recreateActivity = false)
    }

    fun getSystemDefaultLanguageTag(): String {
        // The system's own configuration, which the app's locale changes leave alone.
        return normalizeTag(Resources.getSystem().configuration.locales[0].toLanguageTag())
    }

    fun resetToSystem(context: Context) {
        ProfilePrefs.update(context) { it.copy(languageTag = "") }
        val tag = getSystemDefaultLanguageTag()
        applyRuntimeLanguage(context = context, languageTag = tag, recreateActivity = true)
        // No per-app locale is kept, so the app follows later changes of the system language.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Clearing happens after applyRuntimeLanguage, which sets the per-app locales to the
            // system tag. In the reverse order, that call would store them again.
            context.applicationContext.getSystemService(LocaleManager::class.java)?.applicationLocales =
                LocaleList.getEmptyLocaleList()
        }
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    fun applyRuntimeLanguage(context: Context, languageTag: String, recreateActivity: Boolean) {
        val normalized = if (languageTag.isBlank()) {
            getSystemDefaultLanguageTag()
        } else {
            normalizeTag(languageTag)
        }
        // Platform tags can be a comma list such as "en-US,fr", which normalizes to "en". With
        // nothing applied, the JVM default locale stands in, which updateResources also sets.
        val applied = getAppliedLanguageTag(context)
            .ifBlank { Locale.getDefault().toLanguageTag() }
        val normalizedApplied = normalizeTag(applied)
        // Both sides are compared after normalization, so an applied "zh-CN" against a target
        // "zh-Hans" counts as equal, and nothing is reapplied or recreated.
        if (normalizedApplied != normalized) {
            applyLocaleToRuntime(context, normalized)
            if (recreateActivity) {
                findActivity(context)?.recreate()
            }
        }
    }

    /**
     * Prefix match on the lowercased tag, checked top to bottom: "zh-TW" gives zh-Hant-TW, "EN-gb"
     * gives en, and any other tag, including "zh-HK", a blank tag or "ja", gives zh-Hans.
     */
    fun normalizeTag(tag: String): String {
        val lower = tag.lowercase(Locale.ROOT)
        return when {
            lower.startsWith("zh-hant") || lower.startsWith("zh-tw") -> "zh-Hant-TW"
            lower.startsWith("zh-hans") || lower.startsWith("zh-cn") -> "zh-Hans"
            lower.startsWith("en") -> "en"
            else -> "zh-Hans"
        }
    }

    private fun findActivity(context: Context): Activity? {
        var c = context
        // Unwraps baseContext layers until an Activity is found. An application context ends the
        // loop and returns null, so no recreate happens.
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private fun getAppliedLanguageTag(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val mgr = context.applicationContext.getSystemService(LocaleManager::class.java)
            val locales = mgr?.applicationLocales ?: LocaleList.getEmptyLocaleList()
            val fromSystem = locales.toLanguageTags()
            if (fromSystem.isNotBlank()) return fromSystem
        }
        return AppCompatDelegate.getApplicationLocales().toLanguageTags()
    }

    private fun applyLocaleToRuntime(context: Context, normalizedTag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val mgr = context.applicationContext.getSystemService(LocaleManager::class.java)
            mgr?.applicationLocales = LocaleList.forLanguageTags(normalizedTag)
        }
        AppCompatDelegate.setApplicationLocales(
            LocaleListCompat.forLanguageTags(normalizedTag)
        )
        // Both the application context and the passed context get the new configuration, so
        // resources loaded through either one use the new locale.
        updateResources(context.applicationContext, normalizedTag)
        updateResources(context, normalizedTag)
    }

    private fun updateResources(context: Context, languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        // This also changes the process-wide JVM default locale; getSystemDefaultLanguageTag reads
        // the system configuration instead.
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        configuration.setLocale(locale)
        configuration.setLayoutDirection(locale)
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }
}
