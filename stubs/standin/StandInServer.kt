// Stand-in of the LanroZa cloud service (tests and the dev start only): the HTTP API and the /ws/push socket on 127.0.0.1, in memory, over OkHttp's MockWebServer.
package standin

import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Users sign in on its login page ([loginPage]); the ticket goes to the app's push socket and is
 * swapped for tokens once the verifier matches the challenge. Access tokens expire after
 * [accessTtlSeconds] and refresh tokens after [refreshTtlSeconds] of the server's clock, which
 * [advanceClock] moves on. Products, OTA configs, official PEQ configs and the files they name are
 * what the caller seeds ([addFile], [addProduct], [addOtaConfig], [addOfficialPeqConfig]).
 */
class StandInServer(
    private val accessTtlSeconds: Long = 3600,
    private val refreshTtlSeconds: Long = 30L * 24 * 3600,
    private val callbackUri: String = "vendor-link://sso/callback",
) {
    private class HttpError(val status: Int, message: String) : RuntimeException(message)
    private class Session(val userUuid: String, val accessToken: String, val refreshToken: String, val accessExpiresAt: Long, val refreshExpiresAt: Long)
    private class Ticket(val userUuid: String, val clientId: String, val state: String, val challenge: String, val expiresAt: Long)
    private class StoredFile(val bytes: ByteArray, val contentType: String)
    private class UploadPolicy(val ownerUuid: String, val token: String)
    private class PeqConfig(val json: JSONObject, val ownerUuid: String?, var downloadCount: Int = 0)

    private val server = MockWebServer()
    private val lock = Any()
    private var clockOffsetMillis = 0L
    private val users = LinkedHashMap<String, JSONObject>()
    private val sessionsByAccess = HashMap<String, Session>()
    private val sessionsByRefresh = HashMap<String, Session>()
    private val tickets = HashMap<String, Ticket>()
    private val pushSockets = HashMap<String, WebSocket>()
    private val devicePreferences = HashMap<Pair<String, String>, JSONObject>()
    private val files = HashMap<String, StoredFile>()
    private val uploadPolicies = HashMap<String, UploadPolicy>()
    private val products = LinkedHashMap<String, JSONObject>()
    private val otaConfigs = ArrayList<JSONObject>()
    private val peqConfigs = LinkedHashMap<String, PeqConfig>()

    /** Every feedback received, with the sender's uuid and the time it came. */
    val feedbacks = ArrayList<JSONObject>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StandInServer = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() {
        synchronized(lock) { pushSockets.values.toList() }.forEach { it.close(1001, "server stopped") }
        server.shutdown()
    }

    fun advanceClock(seconds: Long) = synchronized(lock) { clockOffsetMillis += seconds * 1000 }

    /** Stores a file that the server serves at the returned URL. */
    fun addFile(key: String, bytes: ByteArray, contentType: String): String = synchronized(lock) {
        files[key.trimStart('/')] = StoredFile(bytes, contentType)
        fileUrl(key)
    }

    /** [fields] holds the catalogue keys beside model and name (manual, bannerImg, targetlink, ...). */
    fun addProduct(model: String, name: String, fields: JSONObject = JSONObject()): String = synchronized(lock) {
        val uuid = UUID.randomUUID().toString()
        products[uuid] = JSONObject(fields.toString()).put("uuid", uuid).put("model", model).put("name", name)
        uuid
    }

    fun addOtaConfig(productUuid: String, version: String, firmware: ByteArray, desc: String = "", createTime: String = isoNow()): String = synchronized(lock) {
        val product = products[productUuid] ?: error("unknown product $productUuid")
        val uuid = UUID.randomUUID().toString()
        otaConfigs += JSONObject()
            .put("uuid", uuid).put("productUuid", productUuid)
            .put("product", JSONObject().put("model", product.getString("model")))
            .put("name", "${product.getString("model")} $version").put("version", version)
            .put("file", addFile("ota/$uuid/firmware-$version.bin", firmware, "application/octet-stream"))
            .put("desc", desc).put("desc_enUS", desc).put("createTime", createTime)
        uuid
    }

    fun addOfficialPeqConfig(productUuid: String, title: String, content: String, desc: String = ""): String = synchronized(lock) {
        val uuid = UUID.randomUUID().toString()
        addFile("peq-config-file/official/$uuid.txt", content.toByteArray(), TEXT)
        peqConfigs[uuid] = PeqConfig(peqJson(uuid, title, desc, productUuid, "peq-config-file/official/$uuid.txt", "OFFICIAL", "LanroZa"), null)
        uuid
    }

    fun hasPushClient(clientId: String): Boolean = synchronized(lock) { clientId in pushSockets }

    fun downloadCount(configUuid: String): Int? = synchronized(lock) { peqConfigs[configUuid]?.downloadCount }

    private fun now() = System.currentTimeMillis() + clockOffsetMillis

    private fun isoNow() = Instant.ofEpochMilli(now()).atOffset(ZoneOffset.UTC).toString()

    private fun fileUrl(key: String) = "$baseUrl/${key.trimStart('/')}"

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, JSONObject().put("message", "bad request"))
        if (url.encodedPath == "/ws/push") return MockResponse().withWebSocketUpgrade(pushListener)
        return try {
            synchronized(lock) { route(request.method.orEmpty(), url, request) }
        } catch (e: HttpError) {
            json(e.status, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            json(400, JSONObject().put("message", e.message ?: e.toString()))
        }
    }

    private fun route(method: String, url: HttpUrl, request: RecordedRequest): MockResponse {
        val path = url.encodedPath
        val segments = url.pathSegments
        return when {
            method == "GET" && path == "/api/v1/users/sso/authorize/app" -> loginPage(url)
            method == "POST" && path == "/api/v1/users/sso/login" -> login(request)
            method == "POST" && path == "/api/v1/users/sso/exchange" -> exchange(body(request))
            method == "POST" && path == "/api/v1/users/sso/claim" -> claim(body(request))
            method == "POST" && path == "/api/v1/users/refresh" -> refresh(body(request))
            method == "POST" && path == "/api/v1/users/logout" -> logout(request)
            method == "GET" && path == "/api/v1/users/mine" -> json(200, caller(request))
            method == "PUT" && path == "/api/v1/users/mine" -> json(200, updateUser(caller(request), body(request)))
            method == "PATCH" && segments.size == 4 && path.startsWith("/api/v1/users/") -> {
                val user = caller(request)
                if (user.getString("uuid") != segments[3]) throw HttpError(403, "not your profile")
                json(200, updateUser(user, body(request)))
            }
            path == "/api/v1/users/mine/device-preferences" -> devicePreference(method, url, request)
            method == "POST" && path == "/api/v1/feedbacks" -> feedback(caller(request), body(request))
            method == "GET" && path == "/api/v1/products/all" -> json(200, JSONArray(products.values.map(::productJson)))
            method == "GET" && path == "/api/v1/ota-configs/all" -> otaList(url)
            method == "GET" && path == "/api/v1/peq-configs/all" -> peqList(url, null)
            method == "GET" && path == "/api/v1/peq-configs/mine" -> peqList(url, caller(request).getString("uuid"))
            method == "POST" && path == "/api/v1/file/peq-config-file/policy" -> uploadPolicy(caller(request), body(request))
            method == "PUT" && path.startsWith("/upload/") -> upload(path.removePrefix("/upload/"), request)
            method == "POST" && path == "/api/v1/peq-configs" -> createPeq(caller(request), body(request))
            method == "PATCH" && segments.size == 5 && segments[4] == "addDownloadCount" -> {
                val config = peqConfigs[segments[3]] ?: throw HttpError(404, "config not found")
                config.downloadCount++
                json(200, JSONObject().put("downloadCount", config.downloadCount))
            }
            method == "DELETE" && segments.size == 4 && path.startsWith("/api/v1/peq-configs/") -> deletePeq(caller(request), segments[3])
            method == "GET" -> files[path.trimStart('/')]?.let { MockResponse().setHeader("Content-Type", it.contentType).setBody(Buffer().write(it.bytes)) }
                ?: throw HttpError(404, "not found")
            else -> throw HttpError(404, "not found")
        }
    }

    // ---- sign-in -------------------------------------------------------------------------------

    private fun loginPage(url: HttpUrl): MockResponse {
        val fields = listOf("clientId", "state", "ticketChallenge", "region").associateWith { url.queryParameter(it).orEmpty() }
        if (fields.getValue("clientId").isBlank() || fields.getValue("state").isBlank() || fields.getValue("ticketChallenge").length != 43) {
            throw HttpError(400, "clientId, state and a ticketChallenge are required")
        }
        val hidden = fields.entries.joinToString("") { (name, value) -> "<input type=\"hidden\" name=\"$name\" value=\"${escape(value)}\">" }
        return html(
            "<h1>LanroZa sign-in (stand-in)</h1><form method=\"post\" action=\"/api/v1/users/sso/login\">$hidden" +
                "<label>Email <input name=\"email\" type=\"email\" required></label>" +
                "<label>Nickname <input name=\"nickname\"></label><button type=\"submit\">Sign in</button></form>",
        )
    }

    /** The form's answer: a ticket for the challenge, pushed to the client's socket and linked back. */
    private fun login(request: RecordedRequest): MockResponse {
        val form = "http://form/?${request.body.readUtf8()}".toHttpUrl()
        val email = form.queryParameter("email").orEmpty().trim()
        val clientId = form.queryParameter("clientId").orEmpty()
        val state = form.queryParameter("state").orEmpty()
        val challenge = form.queryParameter("ticketChallenge").orEmpty()
        if (email.isEmpty() || clientId.isBlank() || state.isBlank() || challenge.isBlank()) throw HttpError(400, "email is required")
        val user = users.values.firstOrNull { it.getString("email") == email } ?: newUser(email)
        form.queryParameter("nickname")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.put("nickname", it) }
        val ticket = token()
        tickets[ticket] = Ticket(user.getString("uuid"), clientId, state, challenge, now() + 5 * 60_000)
        pushSockets[clientId]?.send(
            JSONObject().put("type", "sso_ticket")
                .put("payload", JSONObject().put("ticket", ticket).put("clientId", clientId).put("state", state)).toString(),
        )
        val callback = "$callbackUri?ticket=$ticket&clientId=${escape(clientId)}&state=${escape(state)}"
        return html("<h1>Signed in as ${escape(email)}</h1><p><a href=\"$callback\">Return to the app</a></p>")
    }

    private fun newUser(email: String): JSONObject {
        val uuid = UUID.randomUUID().toString()
        return JSONObject().put("uuid", uuid).put("email", email).put("nickname", email.substringBefore('@'))
            .put("profilepic", "").put("bio", "").put("birthday", "").put("salutation", "mr").put("identity", "hifi")
            .put("languageTag", "").put("regionId", "cn_mainland")
            .also { users[uuid] = it }
    }

    private fun exchange(body: JSONObject): MockResponse {
        val ticketId = body.optString("ticket")
        val ticket = tickets[ticketId]?.takeIf { it.expiresAt > now() } ?: throw HttpError(400, "ticket is invalid or used")
        if (body.has("clientId") && body.getString("clientId") != ticket.clientId) throw HttpError(400, "ticket belongs to another client")
        if (body.has("state") && body.getString("state") != ticket.state) throw HttpError(400, "state does not match")
        return redeem(ticketId, ticket, body.optString("ticketVerifier"))
    }

    private fun claim(body: JSONObject): MockResponse {
        val entry = tickets.entries.firstOrNull { (_, t) ->
            t.clientId == body.optString("clientId") && t.state == body.optString("state") && t.expiresAt > now()
        } ?: throw HttpError(409, "sign-in is still pending")
        return redeem(entry.key, entry.value, body.optString("ticketVerifier"))
    }

    private fun redeem(ticketId: String, ticket: Ticket, verifier: String): MockResponse {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != ticket.challenge) {
            throw HttpError(400, "ticket verifier does not match")
        }
        tickets.remove(ticketId)
        val session = newSession(ticket.userUuid)
        return json(200, tokens(session).put("user", users.getValue(ticket.userUuid)))
    }

    private fun newSession(userUuid: String): Session {
        val session = Session(userUuid, token(), token(), now() + accessTtlSeconds * 1000, now() + refreshTtlSeconds * 1000)
        sessionsByAccess[session.accessToken] = session
        sessionsByRefresh[session.refreshToken] = session
        return session
    }

    private fun endSession(session: Session) {
        sessionsByAccess.remove(session.accessToken)
        sessionsByRefresh.remove(session.refreshToken)
    }

    private fun tokens(session: Session) = JSONObject()
        .put("accessToken", session.accessToken)
        .put("refreshToken", session.refreshToken)
        .put("expiresIn", accessTtlSeconds)

    /** Each refresh token works once: the session is replaced by a new pair. */
    private fun refresh(body: JSONObject): MockResponse {
        val old = sessionsByRefresh[body.optString("refreshToken")]?.takeIf { it.refreshExpiresAt > now() }
            ?: throw HttpError(401, "refresh token expired")
        endSession(old)
        return json(200, tokens(newSession(old.userUuid)))
    }

    private fun logout(request: RecordedRequest): MockResponse {
        val session = sessionsByAccess[bearer(request)] ?: throw HttpError(401, "unauthorized")
        endSession(session)
        sessionsByRefresh[body(request).optString("refreshToken")]?.takeIf { it.userUuid == session.userUuid }?.let(::endSession)
        return json(200, JSONObject())
    }

    private fun bearer(request: RecordedRequest) = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ").trim()

    private fun caller(request: RecordedRequest): JSONObject {
        val session = sessionsByAccess[bearer(request)]?.takeIf { it.accessExpiresAt > now() } ?: throw HttpError(401, "unauthorized")
        return users.getValue(session.userUuid)
    }

    private val pushListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (message.optString("type") == "register_client" && message.optString("clientId").isNotBlank()) {
                synchronized(lock) { pushSockets[message.getString("clientId")] = webSocket }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(lock) { pushSockets.values.removeAll { it === webSocket } }
        }
    }

    // ---- profile, device preferences, feedback -------------------------------------------------

    private fun updateUser(user: JSONObject, patch: JSONObject): JSONObject {
        val choices = mapOf("salutation" to setOf("mr", "ms"), "identity" to setOf("hifi", "kol", "dealer"))
        val changes = listOf("nickname", "bio", "birthday", "salutation", "identity", "languageTag", "regionId")
            .filter(patch::has).associateWith { patch.getString(it).trim() }
        if (changes["nickname"]?.isEmpty() == true) throw HttpError(400, "nickname must not be empty")
        for ((key, allowed) in choices) {
            changes[key]?.let { if (it !in allowed) throw HttpError(400, "$key must be one of ${allowed.joinToString()}") }
        }
        changes.forEach { (key, value) -> user.put(key, value) }
        return user
    }

    private fun devicePreference(method: String, url: HttpUrl, request: RecordedRequest): MockResponse {
        val userUuid = caller(request).getString("uuid")
        if (method == "GET") {
            val deviceKey = url.queryParameter("deviceKey").orEmpty().ifBlank { throw HttpError(400, "deviceKey is required") }
            return json(200, devicePreferences[userUuid to deviceKey] ?: JSONObject().put("deviceKey", deviceKey))
        }
        if (method != "PUT" && method != "PATCH") throw HttpError(405, "method not allowed")
        val patch = body(request)
        val deviceKey = patch.optString("deviceKey").ifBlank { throw HttpError(400, "deviceKey is required") }
        val stored = devicePreferences.getOrPut(userUuid to deviceKey) { JSONObject().put("deviceKey", deviceKey) }
        if (patch.has("customName")) stored.put("customName", patch.getString("customName"))
        if (patch.has("selectedEq")) stored.put("selectedEq", if (patch.isNull("selectedEq")) null else patch.getInt("selectedEq"))
        return json(200, stored)
    }

    private fun feedback(user: JSONObject, body: JSONObject): MockResponse {
        if (body.optString("content").trim().length < 10) throw HttpError(400, "content must be at least 10 characters")
        val uuid = UUID.randomUUID().toString()
        feedbacks += JSONObject(body.toString()).put("uuid", uuid).put("userUuid", user.getString("uuid")).put("createTime", isoNow())
        return json(201, JSONObject().put("uuid", uuid))
    }

    // ---- catalogue, OTA, PEQ configs -----------------------------------------------------------

    private fun productJson(product: JSONObject): JSONObject = JSONObject(product.toString())
        .put("hasotaconfig", otaConfigs.any { it.getString("productUuid") == product.getString("uuid") })

    private fun otaList(url: HttpUrl): MockResponse {
        val productUuid = url.queryParameter("productUuid")
        val model = url.queryParameter("productModel")
        return json(200, JSONArray(otaConfigs.filter { ota ->
            (productUuid == null || ota.getString("productUuid") == productUuid) &&
                (model == null || ota.getJSONObject("product").getString("model").equals(model, ignoreCase = true))
        }))
    }

    private fun peqJson(uuid: String, title: String, desc: String, productUuid: String, key: String, type: String, username: String) =
        JSONObject().put("uuid", uuid).put("title", title).put("desc", desc).put("productUuid", productUuid)
            .put("file", fileUrl(key)).put("type", type).put("username", username).put("createTime", isoNow())

    private fun peqList(url: HttpUrl, ownerUuid: String?): MockResponse {
        val type = url.queryParameter("type")
        val productUuid = url.queryParameter("productUuid")
        val userUuid = ownerUuid ?: url.queryParameter("userUuid")
        val pageSize = url.queryParameter("pageSize")?.toIntOrNull() ?: 20
        val matches = peqConfigs.values.filter { config ->
            (type == null || config.json.getString("type") == type) &&
                (productUuid == null || config.json.getString("productUuid") == productUuid) &&
                (userUuid == null || config.ownerUuid == userUuid)
        }
        val ordered = matches.sortedByDescending { it.json.getString("createTime") }
        val items = ordered.take(pageSize).map { JSONObject(it.json.toString()).put("downloadCount", it.downloadCount) }
        return json(200, JSONObject().put("items", JSONArray(items)).put("total", matches.size))
    }

    private fun uploadPolicy(user: JSONObject, body: JSONObject): MockResponse {
        val fileName = body.optString("fileName").trim().ifEmpty { throw HttpError(400, "fileName is required") }
        if (fileName.contains('/')) throw HttpError(400, "fileName must not hold a path")
        val key = "peq-config-file/${UUID.randomUUID()}/$fileName"
        val policy = UploadPolicy(user.getString("uuid"), token())
        uploadPolicies[key] = policy
        return json(200, JSONObject()
            .put("uploadUrl", "$baseUrl/upload/$key")
            .put("uploadHeaders", JSONObject().put("X-Upload-Token", policy.token))
            .put("key", key))
    }

    private fun upload(key: String, request: RecordedRequest): MockResponse {
        val policy = uploadPolicies[key]
        if (policy == null || request.getHeader("X-Upload-Token") != policy.token) throw HttpError(403, "no upload policy for $key")
        files[key] = StoredFile(request.body.readByteArray(), request.getHeader("Content-Type") ?: TEXT)
        return MockResponse().setResponseCode(200)
    }

    private fun createPeq(user: JSONObject, body: JSONObject): MockResponse {
        val title = body.optString("title").trim()
        if (title.isEmpty() || title.length > 50) throw HttpError(400, "title must be 1 to 50 characters")
        val productUuid = body.optString("productUuid")
        if (productUuid !in products) throw HttpError(400, "unknown product")
        val key = body.optString("file")
        val userUuid = user.getString("uuid")
        if (uploadPolicies[key]?.ownerUuid != userUuid || key !in files) throw HttpError(400, "file has not been uploaded")
        val uuid = UUID.randomUUID().toString()
        val json = peqJson(uuid, title, body.optString("desc"), productUuid, key, "USER", user.getString("nickname"))
        peqConfigs[uuid] = PeqConfig(json, userUuid)
        return json(201, json)
    }

    private fun deletePeq(user: JSONObject, uuid: String): MockResponse {
        val config = peqConfigs[uuid] ?: throw HttpError(404, "config not found")
        if (config.ownerUuid != user.getString("uuid")) throw HttpError(403, "only the owner may delete this config")
        peqConfigs.remove(uuid)
        return MockResponse().setResponseCode(204)
    }

    // ---- plumbing ------------------------------------------------------------------------------

    private fun body(request: RecordedRequest): JSONObject =
        request.body.readUtf8().trim().let { if (it.isEmpty()) JSONObject() else JSONObject(it) }

    private fun json(status: Int, value: Any) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(value.toString())

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<!doctype html><html><head><meta charset=\"utf-8\"><title>LanroZa</title></head><body>$body</body></html>")

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun escape(value: String) = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")

    companion object {
        const val DEV_PORT = 18080
        private const val TEXT = "text/plain; charset=utf-8"

        /**
         * The dev start: `mvn -B -ntp -Pdev test-compile exec:java -Dexec.mainClass=standin.StandInServer -Dexec.classpathScope=test`;
         * the first argument, if any, is the port.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StandInServer().start(args.firstOrNull()?.toInt() ?: DEV_PORT)
            seedCatalogue(server)
            println("LanroZa stand-in service on ${server.baseUrl} (sign-in page: ${server.baseUrl}/api/v1/users/sso/authorize/app)")
            CountDownLatch(1).await()
        }
    }
}

/**
 * The catalogue that tests and the dev start share: the GS35 ("LanroZa GS35" over USB) with its
 * manual and support (FAQ and help) pages and an official PEQ config, and one OTA config for each
 * version to firmware package given. Returns the product's uuid.
 */
fun seedCatalogue(server: StandInServer, firmware: Map<String, ByteArray> = emptyMap()): String {
    val manual = server.addFile(
        "manual/gs35.html",
        "<!doctype html><html><body><h1>LanroZa GS35</h1><p>User manual</p></body></html>".toByteArray(),
        "text/html; charset=utf-8",
    )
    val support = server.addFile(
        "support/gs35.html",
        "<!doctype html><html><body><h1>LanroZa GS35</h1><p>FAQ and help</p></body></html>".toByteArray(),
        "text/html; charset=utf-8",
    )
    val productUuid = server.addProduct(
        "GS35", "LanroZa GS35", JSONObject().put("manual", manual).put("manual_enUS", manual).put("targetlink", support),
    )
    firmware.forEach { (version, bytes) -> server.addOtaConfig(productUuid, version, bytes, "LanroZa GS35 firmware $version") }
    val bands = JSONArray().put(JSONObject().put("id", "preampGain").put("gain", -2.0))
    listOf(Triple(60, 3.0, 1), Triple(1000, -1.5, 2), Triple(9000, 2.0, 3)).forEachIndexed { index, (freq, gain, type) ->
        bands.put(
            JSONObject().put("id", "band${index + 1}").put("index", index).put("freq", freq).put("frequency", freq)
                .put("gain", gain).put("q", 0.71).put("type", type).put("filterType", type),
        )
    }
    server.addOfficialPeqConfig(productUuid, "Warm", bands.toString(), "Fuller bass, softer treble")
    return productUuid
}
