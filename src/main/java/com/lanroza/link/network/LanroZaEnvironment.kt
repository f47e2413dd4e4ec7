/*
 * Holds the API base URL the app uses: a build-config default plus an optional override saved in
 * private shared preferences. Call init first so a saved override is loaded. setOverride and
 * clearOverride then update the in-memory value, the stored entry and the baseUrl flow together,
 * so observers and currentBaseUrl agree. In non-dev builds init erases any stored override and
 * setOverride throws.
 */
package com.lanroza.link.network

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.lanroza.link.BuildConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LanroZaEnvironment {
    private const val PREFS_NAME = "lanroza_env_prefs"
    private const val KEY_BASE_URL_OVERRIDE = "base_url_override"

    val defaultBaseUrl: String = BuildConfig.LANROZA_API_BASE_URL.trimEnd(*charArrayOf())
    val assetBaseUrl: String = BuildConfig.LANROZA_ASSET_BASE_URL.trimEnd(*charArrayOf())
    val flavorName: String = BuildConfig.LANROZA_ENV_NAME
    val isDevFlavor: Boolean = BuildConfig.LANROZA_IS_DEV_FLAVOR

    private val baseUrlState = MutableStateFlow(defaultBaseUrl)
    val baseUrl: StateFlow<String> = baseUrlState.asStateFlow()

    /**
     * Volatile so a write on one thread is seen by currentBaseUrl readers on other threads; the
     * flow is set separately afterwards.
     */
    @Volatile
    private var override: String? = null

    fun currentBaseUrl(): String = override ?: defaultBaseUrl

    val isOverridden: Boolean
        get() = override != null

    fun init(context: Context) {
        if (!isDevFlavor) {
            override = null
            prefs(context).edit { remove(KEY_BASE_URL_OVERRIDE) }
            baseUrlState.value = defaultBaseUrl
            return
        }

        // A blank stored value counts as no override, so the default is used.
        override = prefs(context).getString(KEY_BASE_URL_OVERRIDE, null)?.takeIf { it.isNotBlank() }
        baseUrlState.value = currentBaseUrl()
    }

    fun setOverride(context: Context, raw: String): String {
        // Throws IllegalStateException before anything is normalized or stored.
        check(isDevFlavor) { "API base URL override is disabled in production builds" }
        val normalized = normalizeBaseUrl(raw)
        override = normalized
        prefs(context).edit { putString(KEY_BASE_URL_OVERRIDE, normalized) }
        baseUrlState.value = currentBaseUrl()
        return normalized
    }

    /**
     * Not limited to the dev flavor; in any build it returns to the default.
     */
    fun clearOverride(context: Context) {
        override = null
        prefs(context).edit { remove(KEY_BASE_URL_OVERRIDE) }
        baseUrlState.value = currentBaseUrl()
    }

    private fun prefs(context: Context): SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd(*charArrayOf())
        require(trimmed.isNotEmpty()) { "Base URL cannot be empty" }
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            // Bare IP addresses and host:port entries default to plain HTTP
            val scheme = if (trimmed.firstOrNull()?.isDigit() == true || trimmed.contains(':')) {
                "http://"
            } else {
                "https://"
            }
            "$scheme$trimmed"
        }
    }
}
