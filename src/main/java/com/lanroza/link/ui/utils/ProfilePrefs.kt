/*
 * Keeps one process-wide profile in memory, publishes it as a StateFlow and mirrors it to
 * LanroZaEncryptedSessionStore. restore reads the stored profile; until it runs, load and profile
 * give the default signed-out profile. Every write goes through persistLocked under one lock.
 * persistLocked sanitizes the profile, publishes it, then saves it or clears the store depending
 * on whether it holds both tokens. It then bumps version so observers see each write.
 */
package com.lanroza.link.ui.utils

import android.content.Context
import com.lanroza.link.auth.LanroZaEncryptedSessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ProfilePrefs {
    private const val DEFAULT_NICKNAME = "Tashi"
    private const val DEFAULT_REGION_ID = "cn_mainland"

    const val SALUTATION_MR = "mr"
    const val SALUTATION_MS = "ms"

    const val IDENTITY_HIFI = "hifi"
    const val IDENTITY_DEALER = "dealer"
    const val IDENTITY_KOL = "kol"

    private val lock = Any()
    private val profileState = MutableStateFlow(defaultProfile())
    val profile: StateFlow<LocalProfile> = profileState.asStateFlow()

    private val profileVersion = MutableStateFlow(0)
    val version = profileVersion.asStateFlow()

    /**
     * Returns the in-memory profile without reading storage; context is unused.
     */
    fun load(context: Context): LocalProfile = profileState.value

    fun restore(context: Context): LocalProfile = synchronized(lock) {
        val restored = LanroZaEncryptedSessionStore.load(context) ?: defaultProfile()
        profileState.value = restored.sanitized()
        // Bumped even when the restored profile equals the current one, which profile alone would
        // not emit.
        profileVersion.value += 1
        profileState.value
    }

    fun save(context: Context, profile: LocalProfile) {
        synchronized(lock) {
            persistLocked(context, profile)
        }
    }

    /**
     * transform runs under the lock, so concurrent updates apply one after another without losing
     * changes.
     */
    fun update(context: Context, transform: (LocalProfile) -> LocalProfile): LocalProfile = synchronized(lock) {
        val updated = transform(profileState.value)
        persistLocked(context, updated)
    }

    fun updateIf(
        context: Context,
        predicate: (LocalProfile) -> Boolean,
        transform: (LocalProfile) -> LocalProfile,
    ): LocalProfile? = synchronized(lock) {
        val current = profileState.value
        // Returns null with nothing written and version unchanged.
        if (!predicate(current)) {
            return null
        }
        persistLocked(context, transform(current))
    }

    fun clearAuth(context: Context): LocalProfile {
        val cleared = defaultProfile()
        // The default profile is signed out, so persistLocked clears the store rather than saving
        // it.
        save(context, cleared)
        return cleared
    }

    fun clearAuthIf(context: Context, predicate: (LocalProfile) -> Boolean): LocalProfile? =
        updateIf(context, predicate) { defaultProfile() }

    private fun persistLocked(context: Context, profile: LocalProfile): LocalProfile {
        val sanitized = profile.sanitized()
        profileState.value = sanitized
        // Example: loggedIn true with a blank refresh token stays in memory but erases the stored
        // copy.
        if (sanitized.shouldPersist()) {
            LanroZaEncryptedSessionStore.save(context, sanitized)
        } else {
            LanroZaEncryptedSessionStore.clear(context)
        }
        profileVersion.value += 1
        return sanitized
    }

    private fun defaultProfile(): LocalProfile = LocalProfile(
        loggedIn = false,
        userUuid = "",
        nickname = DEFAULT_NICKNAME,
        email = "",
        avatar = "",
        accessToken = "",
        refreshToken = "",
        accessTokenExpiresAtMillis = 0L,
        bio = "",
        birthday = "",
        salutation = SALUTATION_MR,
        identity = IDENTITY_HIFI,
        languageTag = "",
        regionId = DEFAULT_REGION_ID,
    )

    private fun LocalProfile.shouldPersist(): Boolean =
        loggedIn && accessToken.isNotBlank() && refreshToken.isNotBlank()

    /**
     * Example: nickname "  " becomes "Tashi", expiry -5 becomes 0 and a blank salutation becomes
     * "mr". regionId always passes through AppRegionManager.
     */
    private fun LocalProfile.sanitized(): LocalProfile = copy(
        nickname = nickname.ifBlank { DEFAULT_NICKNAME },
        accessTokenExpiresAtMillis = accessTokenExpiresAtMillis.coerceAtLeast(0L),
        salutation = salutation.ifBlank { SALUTATION_MR },
        identity = identity.ifBlank { IDENTITY_HIFI },
        regionId = AppRegionManager.normalizeRegionId(regionId),
    )

}
