package com.lanroza.link.auth

import android.content.Context
import androidx.core.content.edit
import com.lanroza.link.ui.utils.LocalProfile
import org.json.JSONObject

/**
 * 登录会话的持久化存储：保存在应用私有的 SharedPreferences 中（仅本应用可读）。
 * ProfilePrefs 只在已登录且两个 token 都不为空时调用 save，其余情况调用 clear。
 */
object LanroZaEncryptedSessionStore {
    private const val PREFS_NAME = "lanroza_session"
    private const val KEY_PROFILE = "profile"

    fun load(context: Context): LocalProfile? {
        val raw = prefs(context).getString(KEY_PROFILE, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            LocalProfile(
                loggedIn = json.getBoolean("loggedIn"),
                userUuid = json.getString("userUuid"),
                nickname = json.getString("nickname"),
                email = json.getString("email"),
                avatar = json.getString("avatar"),
                accessToken = json.getString("accessToken"),
                refreshToken = json.getString("refreshToken"),
                accessTokenExpiresAtMillis = json.getLong("accessTokenExpiresAtMillis"),
                bio = json.getString("bio"),
                birthday = json.getString("birthday"),
                salutation = json.getString("salutation"),
                identity = json.getString("identity"),
                languageTag = json.getString("languageTag"),
                regionId = json.getString("regionId"),
            )
        }.getOrNull()
    }

    fun save(context: Context, profile: LocalProfile) {
        val json = JSONObject()
            .put("loggedIn", profile.loggedIn)
            .put("userUuid", profile.userUuid)
            .put("nickname", profile.nickname)
            .put("email", profile.email)
            .put("avatar", profile.avatar)
            .put("accessToken", profile.accessToken)
            .put("refreshToken", profile.refreshToken)
            .put("accessTokenExpiresAtMillis", profile.accessTokenExpiresAtMillis)
            .put("bio", profile.bio)
            .put("birthday", profile.birthday)
            .put("salutation", profile.salutation)
            .put("identity", profile.identity)
            .put("languageTag", profile.languageTag)
            .put("regionId", profile.regionId)
        prefs(context).edit { putString(KEY_PROFILE, json.toString()) }
    }

    fun clear(context: Context) {
        prefs(context).edit { remove(KEY_PROFILE) }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
