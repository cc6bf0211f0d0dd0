/*
 * Exercises CacheManager, which serves WebView requests from files on disk and downloads misses in
 * the background. The tests drive it through interceptRequest with a hand-built
 * WebResourceRequest, and through prefetch, trimToLimit and download. They steer it with the
 * remote_config preference and check files, stats and how many requests reached the MockWebServer.
 * Background downloads finish later, so waitUntil polls for their effects.
 */
package app.cache

import android.net.Uri
import android.webkit.WebResourceRequest
import app.api.ApiClient
import config.Prefs
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetAddress
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CacheManagerTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Clears the cached ApiClient singleton before each test.
        ApiClient.instance = null
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * commit writes synchronously, so the new config is in place before the test goes on.
     */
    private fun config(json: String) = Prefs.sp.edit().putString("remote_config", json).commit()

    /**
     * A minimal GET request carrying only a URL and optional headers, which is all these
     * interceptRequest calls need.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    /**
     * Polls every 20 ms and fails the test if check still does not hold after 60 seconds.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** A zone in which the local hour is now [hour]. */
    private fun zoneAt(hour: Int): TimeZone {
        // The current UTC hour: whole hours since the epoch, modulo 24.
        val utcHour = (System.currentTimeMillis() / 3_600_000 % 24).toInt()
        // Normalises the offset into -12..11 hours. Adding 36 keeps it non-negative, since
        // Kotlin's % keeps the dividend's sign. For hour 23 at 14 UTC: (9 % 24 + 36) % 24 - 12 =
        // 9, so UTC+9 reads 23.
        return SimpleTimeZone((((hour - utcHour) % 24 + 36) % 24 - 12) * 3_600_000, "T$hour")
    }

    @Test
    fun missIsFetchedInTheBackgroundThenServedFromDisk() {
        val url = server.url("/media/clip.mp4?token=abc").toString()
        server.enqueue(MockResponse().setBody("VIDEO"))

        // A miss returns null, so the WebView fetches the URL itself while a background download
        // of the same URL starts.
        assertNull(CacheManager.interceptRequest(request(url)))
        // Waits until the file is cached and no download is still tracked.
        waitUntil { CacheManager.isCached(url) && CacheManager.activeDownloads.isEmpty() }
        // No .part file is left beside the cached file.
        assertFalse(File(CacheManager.fileFor(url).path + ".part").exists())

        // The second request is served from disk with status 200, video/mp4 for the .mp4 name, and
        // the file's 5-byte length.
        val hit = CacheManager.interceptRequest(request(url))!!
        assertEquals(200, hit.statusCode)
        assertEquals("video/mp4", hit.mimeType)
        assertEquals("5", hit.responseHeaders["Content-Length"])
        assertEquals("VIDEO", hit.data.readBytes().decodeToString())
        // A request with a Range header is not served from the cache.
        assertNull(CacheManager.interceptRequest(request(url, mapOf("Range" to "bytes=0-"))))
        // Only the background download reached the server.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun signedParametersDoNotChangeTheFile() {
        // The file name ignores the token, sig, X-Amz-Signature and Expires parameters, the order
        // of the query and the fragment. It still depends on other parameters such as v and lang,
        // and it keeps the extension.
        val plain = CacheManager.fileFor("https://cdn.example/a/b.webm?v=2&lang=es")
        assertEquals(plain, CacheManager.fileFor("https://cdn.example/a/b.webm?lang=es&X-Amz-Signature=1&v=2&Expires=9#t"))
        assertEquals(CacheManager.fileFor("https://cdn.example/a/b.webm"), CacheManager.fileFor("https://cdn.example/a/b.webm?token=x&sig=y"))
        assertNotEquals(plain, CacheManager.fileFor("https://cdn.example/a/b.webm?v=3&lang=es"))
        assertTrue(plain.name.endsWith(".webm"))
    }

    @Test
    fun prefetchDownloadsOnlyInsideAWindowAcrossMidnight() {
        // The window from 22 to 6 crosses midnight, so 12:00 falls outside it and 23:00 inside.
        config("""{"download_window_start":22,"download_window_end":6}""")
        val saved = TimeZone.getDefault()
        try {
            TimeZone.setDefault(zoneAt(12))
            CacheManager.prefetch(arrayListOf(server.url("/noon.png").toString()))
            TimeZone.setDefault(zoneAt(23))
            val url = server.url("/night.png").toString()
            server.enqueue(MockResponse().setBody("PNG"))
            CacheManager.prefetch(arrayListOf("https://cdn.example/page.html", url))
            waitUntil { CacheManager.isCached(url) }
        } finally {
            TimeZone.setDefault(saved)
        }
        // The only request the server saw is the night file, so the noon prefetch fetched nothing.
        assertEquals("/night.png", server.takeRequest().path)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun trimDeletesOldestFirstAndBodiesOver512MbAreNotStored() {
        // Limit of 1 MB against three 600,000-byte files dated 1,000,000 ms apart, so 1,800,000
        // bytes have to shrink.
        config("""{"cache_max_mb":1}""")
        val files = (1..3).map {
            File(CacheManager.dir, "f$it.mp4").apply { writeBytes(ByteArray(600_000)); setLastModified(it * 1_000_000L) }
        }
        // Oldest files go first: f1 and f2 are deleted, and f3, with the latest modification time,
        // remains.
        CacheManager.INSTANCE.trimToLimit()
        assertEquals(listOf(false, false, true), files.map { it.exists() })
        assertEquals(1, CacheManager.getStats().getInt("files"))

        val big = server.url("/big.mp4").toString()
        // A Content-Length of 536,870,913 is one byte over 512 MiB, so the body is not stored.
        server.enqueue(MockResponse().setBody("x").setHeader("Content-Length", 536_870_913L))
        CacheManager.download(CacheManager.fileFor(big), big)
        assertFalse(CacheManager.isCached(big))
        // clearCache leaves the stats at zero files.
        CacheManager.clearCache()
        assertEquals(0, CacheManager.getStats().getInt("files"))
    }

    @Test
    fun cacheDisabledServesAndFetchesNothing() {
        val url = "https://cdn.example/v.mp4"
        // A file already exists where the URL would be cached, so only the disabled flag can
        // explain the null response.
        CacheManager.fileFor(url).writeText("DATA")
        config("""{"cache_enabled":false}""")
        assertNull(CacheManager.interceptRequest(request(url)))
        // With caching off, prefetch sends no request.
        CacheManager.prefetch(arrayListOf(server.url("/x.mp4").toString()))
        assertEquals(0, server.requestCount)
    }
}
