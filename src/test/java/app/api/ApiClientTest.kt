/*
 * Runs ApiClient against a local MockWebServer to check request shape, credentials, the server
 * clock offset and failure handling. setUp points the api_base preference at the server, stores a
 * device id and token, and clears ApiClient.instance so that getInstance builds a client from
 * these values. Each test queues responses, calls the client, then takes the recorded requests in
 * the order they were sent.
 */
package app.api

import config.Prefs
import kotlinx.coroutines.runBlocking
import logging.AppLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.sp.edit().putString("api_base", server.url("/").toString())
            .putString("device_id", "dev-1").putString("device_token", "tok-1").commit()
        // Clearing the cached singleton makes getInstance build a new client after the preferences
        // above are committed.
        ApiClient.instance = null
        api = ApiClient.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun jsonPostAndGetCarryCredentialsAndKeepServerClockOffset() = runBlocking {
        // Uses the HTTP Date format in GMT. The server's clock is set one hour (3,600,000 ms)
        // ahead of the local clock, and the offset check below allows 5 seconds of slack.
        val http = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        val serverNow = http.format(Date(System.currentTimeMillis() + 3_600_000))
        server.enqueue(MockResponse().setBody("""{"a":1}""").setHeader("Date", serverNow))
        // The second response has no body and no Date header; getJson still yields an empty JSON
        // object rather than null.
        server.enqueue(MockResponse())

        assertEquals(1, api.sendJson("/api/x", JSONObject().put("k", "v"))!!.getInt("a"))
        assertEquals(0, api.getJson("/api/y?z=1")!!.length())

        val post = server.takeRequest()
        assertEquals("POST /api/x", "${post.method} ${post.path}")
        assertEquals("""{"k":"v"}""", post.body.readUtf8())
        assertTrue(post.getHeader("Content-Type")!!.startsWith("application/json"))
        val get = server.takeRequest()
        assertEquals("GET /api/y?z=1", "${get.method} ${get.path}")
        // Both the POST and the GET carry the bearer token and device id written in setUp, plus
        // the app's user agent prefix.
        for (r in listOf(post, get)) {
            assertEquals("Bearer tok-1", r.getHeader("Authorization"))
            assertEquals("dev-1", r.getHeader("X-Device-Id"))
            assertTrue(r.getHeader("User-Agent")!!.startsWith("SignageApp/"))
        }
        // The answer without Date keeps the offset taken from the first one.
        assertTrue(abs(Prefs.sp.getLong("server_time_offset", 0) - 3_600_000) < 5_000)
    }

    @Test
    fun errorStatusUnparseableBodyAndNetworkFailureGiveNull() = runBlocking {
        // Three failures in a row: a 401, a 500, and a 200 whose body is not JSON. Each call
        // returns null instead of throwing.
        server.enqueue(MockResponse().setResponseCode(401).setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("{}"))
        server.enqueue(MockResponse().setBody("<html>"))
        assertNull(api.getJson("/a"))
        assertNull(api.sendJson("/b", JSONObject()))
        assertNull(api.getJson("/c"))
        // The 401 is logged as rejected credentials, which shows up in AppLog.tail(4000).
        assertTrue(AppLog.tail(4000).contains("Credenciales rechazadas"))
        // With the server shut down, the request fails at the network level, and sendJson still
        // returns null.
        server.shutdown()
        assertNull(api.sendJson("/d", JSONObject()))
    }

    @Test
    fun screenshotIsPostedAsJpegWithRequestId() = runBlocking {
        server.enqueue(MockResponse().setBody("{}"))
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2)
        assertEquals(0, api.uploadScreenshot("r-7", jpeg)!!.length())
        val r = server.takeRequest()
        // The request id travels as a query parameter, and the body is the raw bytes rather than
        // JSON.
        assertEquals("POST /api/device/screenshot?request_id=r-7", "${r.method} ${r.path}")
        assertEquals("image/jpeg", r.getHeader("Content-Type"))
        assertEquals(jpeg.toList(), r.body.readByteArray().toList())
    }
}
