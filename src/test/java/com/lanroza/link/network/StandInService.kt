package com.lanroza.link.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanroza.link.auth.LanroZaSsoApi
import com.lanroza.link.auth.LanroZaUserApi
import com.lanroza.link.auth.SsoCallbackStore
import com.lanroza.link.auth.SsoLoginChallenge
import com.lanroza.link.ui.utils.LocalProfile
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.rules.ExternalResource
import standin.StandInServer
import standin.seedCatalogue

/**
 * A test rule: the stand-in service on a free port with the shared catalogue, and the dev flavor
 * pointed at it through LanroZaEnvironment's override, as the app's own setting does.
 */
class StandInService(private val firmware: Map<String, ByteArray> = emptyMap()) : ExternalResource() {
    val server = StandInServer()
    lateinit var productUuid: String
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server.start()
        productUuid = seedCatalogue(server, firmware)
        LanroZaEnvironment.setOverride(context, server.baseUrl)
        LanroZaCatalogApi.clearProductCache()
    }

    override fun after() {
        LanroZaPushSocket.disconnect()
        SsoCallbackStore.clear()
        server.shutdown()
    }

    /** Signs in as the browser and the app do: challenge, login form, claim, stored session. */
    fun signIn(email: String): LocalProfile = runBlocking {
        val challenge = SsoCallbackStore.startLogin(LanroZaPushSocket.clientId)
        submitLogin(challenge, email)
        val result = LanroZaSsoApi.claimTicket(challenge.clientId, challenge.state, challenge.ticketVerifier)
        LanroZaUserApi.applyLoginSession(context, result)
    }

    /** The browser's part: opens the authorize URL that the app builds and posts its form. */
    fun submitLogin(challenge: SsoLoginChallenge, email: String) {
        val page = LanroZaSsoApi.buildAuthorizeUrl(challenge.clientId, "cn_mainland", challenge.state, challenge.ticketChallenge)
        val client = OkHttpClient()
        client.newCall(Request.Builder().url(page).build()).execute().use { check(it.isSuccessful) { it.code } }
        val form = FormBody.Builder().add("email", email)
        listOf("clientId", "state", "ticketChallenge", "region").forEach { form.add(it, page.toHttpUrl().queryParameter(it).orEmpty()) }
        val login = Request.Builder().url("${server.baseUrl}/api/v1/users/sso/login").post(form.build()).build()
        client.newCall(login).execute().use { check(it.isSuccessful) { it.code } }
    }
}
