/*
 * Checks LanroZaHttpClient against answers queued on MockWebServer: how query maps are added to a
 * path, how failure bodies become exception messages, and how a cancelled read ends. Before each
 * test the environment override points the client at the server's root, and the server is shut
 * down after it.
 */
package com.lanroza.link.network

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Answer shapes the stand-in service never sends, queued on a bare MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class LanroZaHttpClientTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        LanroZaEnvironment.setOverride(ApplicationProvider.getApplicationContext(), server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun appendsTheQueryToTheBaseUrlAndPathDroppingNullValues() = runBlocking {
        server.enqueue(MockResponse().setBody("[1,2]"))
        // The path already has a query, so the map's pair is joined with &. A space becomes + and
        // & becomes %26, the existing %2B is kept, and the null userUuid is left out.
        val body = LanroZaHttpClient.get("/api/v1/x?deviceKey=a%2Bb", linkedMapOf("q" to "a b&c", "userUuid" to null))
        assertEquals("/api/v1/x?deviceKey=a%2Bb&q=a+b%26c", server.takeRequest().path)
        assertEquals(2, LanroZaHttpClient.toArray(body).length())
    }

    @Test
    fun nonSuccessAnswersThrowTheServersMessageOrTheStatus() = runBlocking {
        // Responses are served in the order they were queued, so the four calls below must run in
        // this order.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"message":["title too long"," ","file missing"]}"""))
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"error":"forbidden","error_description":"Not yours"}"""))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad gateway</html>"))
        server.enqueue(MockResponse().setBody("plain text"))
        suspend fun failure(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()

        val invalid = failure { LanroZaHttpClient.post("/a", JSONObject()) } as LanroZaHttpException
        assertEquals(400, invalid.statusCode)
        // The message array is joined with a full-width semicolon, and the blank entry is skipped.
        assertEquals("title too long；file missing", invalid.message)
        // When both error fields are present, error_description is the one shown.
        assertEquals("Not yours", failure { LanroZaHttpClient.delete("/b") }?.message)
        // A body that is not JSON falls back to a message with the status code.
        assertEquals("Request failed (code 502).", failure { LanroZaHttpClient.get("/c") }?.message)
        // A 200 answer whose body is not JSON fails only when it is parsed as an object.
        assertEquals(
            "The server response is in an invalid format.",
            failure { LanroZaHttpClient.toObject(LanroZaHttpClient.get("/d")) }?.message,
        )
    }

    @Test
    fun aRequestCancelledWhileItsBodyIsReadEndsInCancellationAndNothingThrowsAfter() = runBlocking {
        // 83 bytes sent at 4 bytes per 50 ms take about a second, so the cancel at 300 ms lands
        // while the body is still being read.
        server.enqueue(MockResponse().setBody("[" + "1,".repeat(40) + "1]").throttleBody(4, 50, TimeUnit.MILLISECONDS))
        val thrown = mutableListOf<Throwable>()
        val request = async(Dispatchers.IO + CoroutineExceptionHandler { _, e -> thrown += e }) { LanroZaHttpClient.get("/slow") }
        server.takeRequest()
        delay(300)
        request.cancel()
        assertTrue(runCatching { request.await() }.exceptionOrNull() is CancellationException)
        // The extra wait lets any late failure from the cancelled read reach the handler before
        // the list is checked.
        delay(500)
        assertEquals(emptyList<Throwable>(), thrown)
    }
}
