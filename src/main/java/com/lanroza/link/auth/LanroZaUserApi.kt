/*
 * Talks to the account server for the signed-in user and keeps the profile stored through
 * ProfilePrefs in step with it. Public calls load the stored profile and send authenticated
 * requests through withAuthorizedSession. That method refreshes the access token when it is due
 * and retries once after a 401, and callers then merge the response back into the stored profile.
 * Token refreshes run one at a time under a shared Mutex. Session writes and clears that follow a
 * request apply only if the stored user id and both tokens still match a snapshot taken before the
 * call, so a concurrent login, logout or refresh is not overwritten. When no user is logged in,
 * profile edits go only to local storage.
 */
package com.lanroza.link.auth

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.lanroza.link.R
import com.lanroza.link.network.LanroZaHttpClient
import com.lanroza.link.network.LanroZaHttpException
import com.lanroza.link.ui.utils.AppLanguageManager
import com.lanroza.link.ui.utils.AppRegionManager
import com.lanroza.link.ui.utils.LocalProfile
import com.lanroza.link.ui.utils.ProfilePrefs
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.URLEncoder

object LanroZaUserApi {

    /**
     * Serialises refreshSessionIfNeeded's refresh section across coroutines, so one refresh token
     * is never sent in two refresh requests at once.
     */
    private val refreshMutex = Mutex()

    /**
     * Result of a successful refresh call; expiresInSeconds is null when the response has no
     * positive expiresIn.
     */
    private data class RefreshedSession(
        val accessToken: String,
        val refreshToken: String,
        val expiresInSeconds: Int?
    )

    /**
     * The user id and token pair that a guarded write or clear compares against the stored
     * profile, through matchesAuthSession.
     */
    private data class AuthSessionSnapshot(
        val userUuid: String,
        val accessToken: String,
        val refreshToken: String
    )

    /**
     * A request result paired with the session that produced it, so callers can guard their
     * follow-up write with the tokens actually used rather than whatever is stored later.
     */
    private data class AuthorizedSession<T>(
        val payload: T,
        val userUuid: String,
        val accessToken: String,
        val refreshToken: String,
        val accessTokenExpiresAtMillis: Long
    )

    /**
     * Returns null instead of throwing when logged out or when both tokens are blank. Otherwise it
     * fetches the user and merges it, restarting the activity if the language changes.
     */
    suspend fun syncCurrentUser(context: Context): LocalProfile? {
        val local = ProfilePrefs.load(context)
        if (!local.loggedIn || (local.accessToken.isBlank() && local.refreshToken.isBlank())) {
            return null
        }
        return withAuthorizedSession(context) { token ->
            LanroZaHttpClient.toObject(
                LanroZaHttpClient.get(
                    path = LanroZaAuthContract.CURRENT_USER_PATH,
                    headers = authHeaders(token)
                )
            )
        }.let { session ->
            applyRemoteUser(
                context = context,
                expectedUserUuid = session.userUuid,
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                accessTokenExpiresAtMillis = session.accessTokenExpiresAtMillis,
                json = session.payload,
                recreateForLanguage = true
            )
        }
    }

    /**
     * Stores a fresh login without any network call, and the write is unconditional. Profile
     * details are kept only when the stored user id is non-blank and equals the new one. For
     * example, logging in as another account with a blank nickname stores the default nickname,
     * while the same account keeps its old non-blank nickname.
     */
    fun applyLoginSession(context: Context, loginResult: LanroZaLoginResult): LocalProfile {
        val accessTokenExpiresAtMillis = computeAccessTokenExpiryMillis(
            accessToken = loginResult.accessToken,
            expiresInSeconds = loginResult.expiresInSeconds
        )
        return ProfilePrefs.update(context) { old ->
            val sameUser = old.userUuid.isNotBlank() && old.userUuid == loginResult.user.uuid
            val resolvedNickname = loginResult.user.nickname
                .ifBlank { if (sameUser && old.nickname.isNotBlank()) old.nickname else "lanroZa" }
            val resolvedEmail = loginResult.user.email
                .ifBlank { if (sameUser) old.email else "" }
            val resolvedAvatar = loginResult.user.avatar
                .ifBlank { if (sameUser) old.avatar else "" }

            // For a different account, bio and birthday are emptied and salutation and identity
            // reset to their defaults. Language and region are never touched here.
            old.copy(
                loggedIn = true,
                userUuid = loginResult.user.uuid,
                nickname = resolvedNickname,
                email = resolvedEmail,
                avatar = resolvedAvatar,
                accessToken = loginResult.accessToken,
                refreshToken = loginResult.refreshToken,
                accessTokenExpiresAtMillis = accessTokenExpiresAtMillis,
                bio = if (sameUser) old.bio else "",
                birthday = if (sameUser) old.birthday else "",
                salutation = if (sameUser) old.salutation else "mr",
                identity = if (sameUser) old.identity else "hifi"
            )
        }
    }

    /**
     * A blank or whitespace-only nickname fails require with an IllegalArgumentException carrying
     * the localized message, before any storage or network access.
     */
    suspend fun updateNickname(context: Context, nickname: String): LocalProfile {
        val clean = nickname.trim()
        require(clean.isNotEmpty()) { context.getString(R.string.auth_error_nickname_empty) }

        val local = ProfilePrefs.load(context)
        // Without a logged-in user and user id, the nickname is only saved locally and nothing is
        // sent.
        if (!local.loggedIn || local.userUuid.isBlank()) {
            return ProfilePrefs.update(context) { old -> old.copy(nickname = clean) }
        }

        return updateCurrentUser(
            context = context,
            patch = JSONObject().put("nickname", clean)
        )
    }

    /**
     * Each single-field update below sends a trimmed value. When logged out, applyLocalPatch
     * stores it instead, where an empty bio or birthday clears the field.
     */
    suspend fun updateBio(context: Context, bio: String): LocalProfile {
        return updateCurrentUser(
            context = context,
            patch = JSONObject().put("bio", bio.trim())
        )
    }

    suspend fun updateBirthday(context: Context, birthday: String): LocalProfile {
        return updateCurrentUser(
            context = context,
            patch = JSONObject().put("birthday", birthday.trim())
        )
    }

    /**
     * In the logged-out path, a blank salutation or identity leaves the old value, because
     * applyLocalPatch falls back to it.
     */
    suspend fun updateSalutation(context: Context, salutation: String): LocalProfile {
        return updateCurrentUser(
            context = context,
            patch = JSONObject().put("salutation", salutation.trim())
        )
    }

    suspend fun updateIdentity(context: Context, identity: String): LocalProfile {
        return updateCurrentUser(
            context = context,
            patch = JSONObject().put("identity", identity.trim())
        )
    }

    /**
     * A null argument means leave that setting unchanged. With both null, nothing is sent and the
     * stored profile is returned as it is.
     */
    suspend fun updateAppSettings(
        context: Context,
        languageTag: String? = null,
        regionId: String? = null
    ): LocalProfile {
        val patch = JSONObject()
        if (languageTag != null) {
            // Values are normalized before entering the patch, so the server and the local
            // fallback receive the same form.
            patch.put("languageTag", AppLanguageManager.normalizeTag(languageTag))
        }
        if (regionId != null) {
            patch.put("regionId", AppRegionManager.normalizeRegionId(regionId))
        }
        if (patch.length() == 0) {
            return ProfilePrefs.load(context)
        }

        // The activity is recreated only when a language was requested; a region-only change just
        // merges.
        return updateCurrentUser(
            context = context,
            patch = patch,
            recreateForLanguage = languageTag != null
        )
    }

    /**
     * Returns null for a logged-out profile, missing tokens or a blank key rather than throwing.
     * The session returned alongside the payload is discarded, and the stored profile is not
     * updated.
     */
    suspend fun getDevicePreference(context: Context, deviceKey: String): LanroZaDevicePreference? {
        val normalizedDeviceKey = deviceKey.trim()
        val local = ProfilePrefs.load(context)
        if (!local.loggedIn || (local.accessToken.isBlank() && local.refreshToken.isBlank()) || normalizedDeviceKey.isEmpty()) {
            return null
        }

        // The key goes into a query string, so it is form-encoded; for example, a space becomes
        // "+".
        val encodedDeviceKey = URLEncoder.encode(
            normalizedDeviceKey,
            Charsets.UTF_8.name()
        )
        return withAuthorizedSession(context) { token ->
            LanroZaHttpClient.toObject(
                LanroZaHttpClient.get(
                    path = "${LanroZaAuthContract.DEVICE_PREFERENCE_PATH}?deviceKey=$encodedDeviceKey",
                    headers = authHeaders(token)
                )
            )
        }.payload.let(::parseDevicePreference)
    }

    /**
     * deviceKey is always sent, but customName and selectedEq only when non-null, so an omitted
     * field is left as the server has it.
     */
    suspend fun updateDevicePreference(
        context: Context,
        deviceKey: String,
        customName: String? = null,
        selectedEq: Int? = null
    ): LanroZaDevicePreference? {
        val normalizedDeviceKey = deviceKey.trim()
        val local = ProfilePrefs.load(context)
        if (!local.loggedIn || (local.accessToken.isBlank() && local.refreshToken.isBlank()) || normalizedDeviceKey.isEmpty()) {
            return null
        }

        // The trimmed key is sent, and the same null and blank guards as getDevicePreference apply
        // above.
        val payload = JSONObject().put("deviceKey", normalizedDeviceKey)
        if (customName != null) {
            payload.put("customName", customName.trim())
        }
        if (selectedEq != null) {
            payload.put("selectedEq", selectedEq)
        }
        return withAuthorizedSession(context) { token ->
            LanroZaHttpClient.toObject(
                LanroZaHttpClient.put(
                    path = LanroZaAuthContract.DEVICE_PREFERENCE_PATH,
                    payload = payload,
                    headers = authHeaders(token)
                )
            )
        }.payload.let(::parseDevicePreference)
    }

    /**
     * Unlike the device calls, a logged-out user gets an exception from withAuthorizedSession
     * rather than null. The response body is ignored.
     */
    suspend fun submitFeedback(context: Context, content: String, contact: String) {
        val cleanContent = content.trim()
        // Only the content length is logged, never the text or contact.
        Log.d("FeedbackApi", "submitFeedback start, content length=${cleanContent.length}")
        // The minimum counts trimmed characters, so "  short  " with 5 characters is rejected with
        // an IllegalArgumentException.
        require(cleanContent.length >= 10) {
            context.getString(R.string.feedback_content_too_short)
        }

        val payload = JSONObject()
            .put("content", cleanContent)
            .put("contact", contact.trim())
            .put("appVersion", "1.0.0-beta(6)")
            .put("deviceInfo", "${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}")

        Log.d("FeedbackApi", "submitFeedback calling withAuthorizedSession")
        withAuthorizedSession(context) { token ->
            LanroZaHttpClient.post(
                path = LanroZaAuthContract.FEEDBACK_PATH,
                body = payload,
                headers = authHeaders(token)
            )
        }
        Log.d("FeedbackApi", "submitFeedback completed")
    }

    /**
     * Returns the profile to use next, or null when logged out. The first set of checks runs
     * without the lock so the common case of a valid token never waits on the mutex.
     */
    suspend fun refreshSessionIfNeeded(
        context: Context,
        force: Boolean = false,
        expectedAccessToken: String? = null
    ): LocalProfile? {
        val local = ProfilePrefs.load(context)
        if (!local.loggedIn) return null
        // A different stored token means another caller already replaced the one this caller saw,
        // so the current profile is returned without refreshing.
        if (expectedAccessToken != null && local.accessToken != expectedAccessToken) return local
        if (!force && !shouldRefreshAccessToken(local)) return local
        // With no refresh token nothing can be renewed. The session is only treated as expired
        // when a refresh was forced or there is no access token either; otherwise the existing
        // access token is kept.
        if (local.refreshToken.isBlank()) {
            if (force || local.accessToken.isBlank()) {
                val sessionSnapshot = authSessionSnapshot(local)
                // The clear applies only if the stored session is still the one inspected. A
                // non-null result means it was cleared here and the user is told the session
                // expired. Otherwise some other change won, and the reloaded profile is returned
                // if still logged in.
                if (ProfilePrefs.clearAuthIf(context) { current ->
                        matchesAuthSession(current, sessionSnapshot)
                    } != null) {
                    throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                }
                return ProfilePrefs.load(context).takeIf { it.loggedIn }
            }
            return local
        }

        return refreshMutex.withLock {
            // Re-check under the lock: another caller may already have refreshed the session.
            val current = ProfilePrefs.load(context)
            if (!current.loggedIn) return@withLock null
            if (expectedAccessToken != null && current.accessToken != expectedAccessToken) {
                return@withLock current
            }
            if (!force && !shouldRefreshAccessToken(current)) {
                return@withLock current
            }

            // Reached only with force, because shouldRefreshAccessToken is false for a blank
            // refresh token and the check above would have returned.
            if (current.refreshToken.isBlank()) {
                val sessionSnapshot = authSessionSnapshot(current)
                return@withLock if (ProfilePrefs.clearAuthIf(context) { profile ->
                        matchesAuthSession(profile, sessionSnapshot)
                    } != null) {
                    throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                } else {
                    ProfilePrefs.load(context).takeIf { it.loggedIn }
                }
            }

            // Taken before the network call so the result is written only if the stored session
            // did not change while the refresh was in flight.
            val requestSnapshot = authSessionSnapshot(current)
            val refreshed = runCatching {
                refreshSession(context, current.refreshToken)
            }.getOrElse { error ->
                if (error is LanroZaHttpException && error.statusCode == 401) {
                    if (ProfilePrefs.clearAuthIf(context) { profile ->
                            matchesAuthSession(profile, requestSnapshot)
                        } != null) {
                        throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                    }
                    return@withLock ProfilePrefs.load(context).takeIf { it.loggedIn }
                }
                throw error
            }

            // The new tokens are stored only if the profile still matches requestSnapshot.
            // loggedIn is set again and the expiry is recomputed from the new access token.
            ProfilePrefs.updateIf(context, { profile ->
                matchesAuthSession(profile, requestSnapshot)
            }) { old ->
                old.copy(
                    loggedIn = true,
                    accessToken = refreshed.accessToken,
                    refreshToken = refreshed.refreshToken,
                    accessTokenExpiresAtMillis = computeAccessTokenExpiryMillis(
                        accessToken = refreshed.accessToken,
                        expiresInSeconds = refreshed.expiresInSeconds
                    )
                )
            } ?: run {
                // The write was skipped, so the profile that replaced the snapshot is returned if
                // it is still logged in.
                ProfilePrefs.load(context).takeIf { it.loggedIn }
            }
        }
    }

    /**
     * Delay until the next refresh should run. It is Long.MAX_VALUE when nothing can be refreshed
     * and 0 when the expiry is unknown. For example, expiry 5 minutes away gives 5 min minus the 2
     * min buffer, which is 180000 ms, and anything already inside the buffer gives 0.
     */
    fun millisUntilAutoRefresh(profile: LocalProfile): Long {
        if (!profile.loggedIn || profile.refreshToken.isBlank()) {
            return Long.MAX_VALUE
        }
        if (profile.accessTokenExpiresAtMillis <= 0L) {
            return 0L
        }
        val refreshAt = profile.accessTokenExpiresAtMillis - ACCESS_TOKEN_REFRESH_BUFFER_MILLIS
        return (refreshAt - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /**
     * Runs request with a valid access token and returns its result with the tokens it used. It
     * throws IllegalStateException when no one is logged in or the account changed underneath. At
     * most two request attempts are made.
     */
    private suspend fun <T> withAuthorizedSession(
        context: Context,
        request: suspend (String) -> T
    ): AuthorizedSession<T> {
        // Captures the account at entry; later snapshots must still belong to the same user id.
        val localSnapshot = ProfilePrefs.load(context)
        if (!localSnapshot.loggedIn || (localSnapshot.accessToken.isBlank() && localSnapshot.refreshToken.isBlank())) {
            throw IllegalStateException(context.getString(R.string.auth_error_login_required))
        }

        // Passing the entry token makes a refresh happen only if that token is still stored, so a
        // concurrent refresh is reused instead of repeated.
        val refreshed = refreshSessionIfNeeded(
            context = context,
            expectedAccessToken = localSnapshot.accessToken
        )
        val activeSnapshot = refreshed ?: ProfilePrefs.load(context)
        // A different or logged-out account after the refresh means the caller's session is gone,
        // so nothing is sent for the new user.
        if (!isSameAccountAs(activeSnapshot, localSnapshot)) {
            throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
        }
        if (!activeSnapshot.loggedIn || activeSnapshot.accessToken.isBlank()) {
            throw IllegalStateException(context.getString(R.string.auth_error_login_required))
        }

        val payload = runCatching {
            request(activeSnapshot.accessToken)
        }.getOrElse { error ->
            if (error is LanroZaHttpException && error.statusCode == 401) {
                val retrySnapshot = refreshSessionIfNeeded(
                    context = context,
                    force = true,
                    expectedAccessToken = activeSnapshot.accessToken
                ) ?: throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                if (!isSameAccountAs(retrySnapshot, localSnapshot)) {
                    throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                }
                // runCatching and getOrElse are inline, so the return below exits
                // withAuthorizedSession with the retried result.
                runCatching {
                    request(retrySnapshot.accessToken)
                }.getOrElse { retryError ->
                    if (retryError is LanroZaHttpException && retryError.statusCode == 401) {
                        val sessionSnapshot = authSessionSnapshot(retrySnapshot)
                        if (ProfilePrefs.clearAuthIf(context) { profile ->
                                matchesAuthSession(profile, sessionSnapshot)
                            } != null) {
                            throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
                        }
                    }
                    throw retryError
                }.let { retryPayload ->
                    return AuthorizedSession(
                        payload = retryPayload,
                        userUuid = retrySnapshot.userUuid,
                        accessToken = retrySnapshot.accessToken,
                        refreshToken = retrySnapshot.refreshToken,
                        accessTokenExpiresAtMillis = retrySnapshot.accessTokenExpiresAtMillis
                    )
                }
            }
            // Non-401 failures of the first attempt propagate unchanged, without touching the
            // session.
            throw error
        }

        return AuthorizedSession(
            payload = payload,
            userUuid = activeSnapshot.userUuid,
            accessToken = activeSnapshot.accessToken,
            refreshToken = activeSnapshot.refreshToken,
            accessTokenExpiresAtMillis = activeSnapshot.accessTokenExpiresAtMillis
        )
    }

    /**
     * Posts the refresh token without an Authorization header. A missing access or refresh token
     * in the response fails with the refresh-failed message, which refreshSessionIfNeeded rethrows
     * without clearing the session.
     */
    private suspend fun refreshSession(
        context: Context,
        refreshToken: String
    ): RefreshedSession {
        val payload = JSONObject().put("refreshToken", refreshToken)
        val response = LanroZaHttpClient.post(
            path = "/api/v1/users/refresh",
            body = payload
        )
        val json = LanroZaHttpClient.toObject(response)

        val newAccessToken = json.optString("accessToken")
        val newRefreshToken = json.optString("refreshToken")
        // optInt gives 0 for a missing or non-numeric field, which becomes null here.
        val expiresInSeconds = json.optInt("expiresIn").takeIf { it > 0 }
        if (newAccessToken.isBlank() || newRefreshToken.isBlank()) {
            throw IllegalStateException(context.getString(R.string.auth_error_refresh_failed))
        }
        return RefreshedSession(
            accessToken = newAccessToken,
            refreshToken = newRefreshToken,
            expiresInSeconds = expiresInSeconds
        )
    }

    /**
     * Merges a server user object into the stored profile together with the session that fetched
     * it. The user id in the response must be non-blank and equal the session's, otherwise it
     * throws and nothing is written.
     */
    private fun applyRemoteUser(
        context: Context,
        expectedUserUuid: String,
        accessToken: String,
        refreshToken: String,
        accessTokenExpiresAtMillis: Long,
        json: JSONObject,
        recreateForLanguage: Boolean
    ): LocalProfile {
        val remoteUuid = json.optString("uuid").trim()
        if (remoteUuid.isBlank() || remoteUuid != expectedUserUuid) {
            throw IllegalStateException(context.getString(R.string.auth_error_session_expired))
        }

        val sessionSnapshot = AuthSessionSnapshot(
            userUuid = expectedUserUuid,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
        // The merge is written only while the stored session equals the one used for the request.
        // A null result means it was skipped, and then the stored profile is returned and no
        // language is applied.
        val merged = ProfilePrefs.updateIf(context, { profile ->
            matchesAuthSession(profile, sessionSnapshot)
        }) { old ->
            val sameUser = old.userUuid.isNotBlank() && remoteUuid == old.userUuid
            // Nickname, email and avatar (read from "profilepic") keep old non-blank values for
            // the same user when the response omits them. Bio, birthday and languageTag are copied
            // as sent, so blanks clear them. Salutation, identity and region fall back to fixed
            // defaults.
            val nickname = json.optString("nickname").trim()
                .ifBlank { if (sameUser && old.nickname.isNotBlank()) old.nickname else "lanroZa" }
            val email = json.optString("email").trim()
                .ifBlank { if (sameUser) old.email else "" }
            val avatar = json.optString("profilepic").trim()
                .ifBlank { if (sameUser) old.avatar else "" }
            val bio = json.optString("bio")
            val birthday = json.optString("birthday")
            val salutation = json.optString("salutation").ifBlank { "mr" }
            val identity = json.optString("identity").ifBlank { "hifi" }
            val languageTag = json.optString("languageTag")
            val regionId = json.optString("regionId").ifBlank { "cn_mainland" }

            old.copy(
                loggedIn = true,
                userUuid = remoteUuid,
                nickname = nickname,
                email = email,
                avatar = avatar,
                accessToken = accessToken,
                refreshToken = refreshToken,
                accessTokenExpiresAtMillis = accessTokenExpiresAtMillis,
                bio = bio,
                birthday = birthday,
                salutation = salutation,
                identity = identity,
                languageTag = languageTag,
                regionId = regionId
            )
        } ?: return ProfilePrefs.load(context)
        // Applied after the write, from the merged profile, so the language shown always matches
        // what was stored.
        AppLanguageManager.applyRuntimeLanguage(
            context = context,
            languageTag = merged.languageTag,
            recreateActivity = recreateForLanguage
        )
        return merged
    }

    /**
     * Logged-out edits are merged locally and apply the language only when the patch carries one.
     * Logged-in edits are sent as a PUT and the returned user replaces the stored fields through
     * applyRemoteUser.
     */
    private suspend fun updateCurrentUser(
        context: Context,
        patch: JSONObject,
        recreateForLanguage: Boolean = false
    ): LocalProfile {
        val local = ProfilePrefs.load(context)
        if (!local.loggedIn || local.userUuid.isBlank()) {
            return applyLocalPatch(context, patch).also { merged ->
                if (patch.has("languageTag")) {
                    AppLanguageManager.applyRuntimeLanguage(
                        context = context,
                        languageTag = merged.languageTag,
                        recreateActivity = recreateForLanguage
                    )
                }
            }
        }

        return withAuthorizedSession(context) { token ->
            LanroZaHttpClient.toObject(
                LanroZaHttpClient.put(
                    path = LanroZaAuthContract.CURRENT_USER_PATH,
                    payload = patch,
                    headers = authHeaders(token)
                )
            )
        }.let { session ->
            applyRemoteUser(
                context = context,
                expectedUserUuid = session.userUuid,
                accessToken = session.accessToken,
                refreshToken = session.refreshToken,
                accessTokenExpiresAtMillis = session.accessTokenExpiresAtMillis,
                json = session.payload,
                recreateForLanguage = recreateForLanguage
            )
        }
    }

    /**
     * Only keys present in the patch change a field. For example, {"salutation":"  "} keeps the
     * old salutation, while {"bio":""} empties the bio. Language and region are normalized again
     * here.
     */
    private fun applyLocalPatch(context: Context, patch: JSONObject): LocalProfile {
        return ProfilePrefs.update(context) { old ->
            val nextNickname = if (patch.has("nickname")) {
                patch.optString("nickname").trim().ifBlank { old.nickname }
            } else {
                old.nickname
            }

            val nextBio = if (patch.has("bio")) patch.optString("bio").trim() else old.bio
            val nextBirthday = if (patch.has("birthday")) patch.optString("birthday").trim() else old.birthday
            val nextSalutation = if (patch.has("salutation")) {
                patch.optString("salutation").trim().ifBlank { old.salutation }
            } else {
                old.salutation
            }
            val nextIdentity = if (patch.has("identity")) {
                patch.optString("identity").trim().ifBlank { old.identity }
            } else {
                old.identity
            }
            val nextLanguageTag = if (patch.has("languageTag")) {
                AppLanguageManager.normalizeTag(patch.optString("languageTag"))
            } else {
                old.languageTag
            }
            val nextRegionId = if (patch.has("regionId")) {
                AppRegionManager.normalizeRegionId(patch.optString("regionId"))
            } else {
                old.regionId
            }

            old.copy(
                nickname = nextNickname,
                bio = nextBio,
                birthday = nextBirthday,
                salutation = nextSalutation,
                identity = nextIdentity,
                languageTag = nextLanguageTag,
                regionId = nextRegionId
            )
        }
    }

    /**
     * selectedEq is null when the key is absent or JSON null. For example, {"selectedEq":3} gives
     * 3, and a non-numeric value gives 0 through optInt.
     */
    private fun parseDevicePreference(json: JSONObject): LanroZaDevicePreference {
        val selectedEq = when {
            !json.has("selectedEq") || json.isNull("selectedEq") -> null
            else -> json.optInt("selectedEq")
        }
        return LanroZaDevicePreference(
            deviceKey = json.optString("deviceKey"),
            // A JSON null name (never renamed) is empty, not the text "null".
            customName = if (json.isNull("customName")) "" else json.optString("customName"),
            selectedEq = selectedEq
        )
    }

    /**
     * Builds the bearer header used by every authenticated request in this object.
     */
    internal fun authHeaders(accessToken: String): Map<String, String> {
        return mapOf("Authorization" to "Bearer $accessToken")
    }

    /**
     * A refresh is due when there is a refresh token and the access token is blank, its expiry is
     * unknown (0 or less), or it expires within the buffer. For example, 90 s left is due and 5
     * minutes left is not.
     */
    private fun shouldRefreshAccessToken(profile: LocalProfile): Boolean {
        if (!profile.loggedIn || profile.refreshToken.isBlank()) return false
        if (profile.accessToken.isBlank()) return true
        if (profile.accessTokenExpiresAtMillis <= 0L) return true
        return profile.accessTokenExpiresAtMillis - System.currentTimeMillis() <= ACCESS_TOKEN_REFRESH_BUFFER_MILLIS
    }

    /**
     * The token's own exp claim wins over the server's expiresIn. With neither, 0 marks the expiry
     * as unknown, which makes a refresh due at once. For example, expiresIn 3600 gives now plus
     * 3600000 ms.
     */
    private fun computeAccessTokenExpiryMillis(accessToken: String, expiresInSeconds: Int?): Long {
        parseJwtExpiryMillis(accessToken)?.let { return it }
        val seconds = expiresInSeconds?.takeIf { it > 0 } ?: return 0L
        return System.currentTimeMillis() + seconds * 1_000L
    }

    /**
     * Reads the second dot-separated segment as unpadded URL-safe Base64 JSON and converts exp
     * from seconds to milliseconds, so exp 1000 gives 1000000. A token without a dot, bad Base64,
     * bad JSON, or a missing or non-positive exp gives null.
     */
    private fun parseJwtExpiryMillis(accessToken: String): Long? {
        val payloadPart = accessToken.split('.').getOrNull(1) ?: return null
        return runCatching {
            val payloadJson = Base64.decode(payloadPart, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                .toString(Charsets.UTF_8)
            JSONObject(payloadJson).optLong("exp").takeIf { it > 0L }?.times(1_000L)
        }.getOrNull()
    }

    /**
     * Copies the three fields matchesAuthSession compares.
     */
    private fun authSessionSnapshot(profile: LocalProfile): AuthSessionSnapshot {
        return AuthSessionSnapshot(
            userUuid = profile.userUuid,
            accessToken = profile.accessToken,
            refreshToken = profile.refreshToken
        )
    }

    /**
     * Exact match on login state, user id and both tokens. Any rotation or account change since
     * the snapshot makes guarded writes and clears skip.
     */
    private fun matchesAuthSession(
        current: LocalProfile,
        snapshot: AuthSessionSnapshot
    ): Boolean {
        return current.loggedIn &&
            current.userUuid == snapshot.userUuid &&
            current.accessToken == snapshot.accessToken &&
            current.refreshToken == snapshot.refreshToken
    }

    /**
     * Compares only login state and user id, so a token rotation still counts as the same account.
     * A blank user id never matches.
     */
    private fun isSameAccountAs(
        current: LocalProfile,
        expected: LocalProfile
    ): Boolean {
        return current.loggedIn &&
            expected.loggedIn &&
            current.userUuid.isNotBlank() &&
            current.userUuid == expected.userUuid
    }

    /**
     * Two minutes: tokens are refreshed this long before their expiry.
     */
    private const val ACCESS_TOKEN_REFRESH_BUFFER_MILLIS = 120_000L
}
