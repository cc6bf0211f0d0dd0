/*
 * Tests the over-the-air update check against a local MockWebServer. Each test points the stored
 * api_base at the server and queues the latest-version JSON, then the APK body. It invokes
 * UpdateChecker as a function and inspects the recorded requests, the downloaded file and the
 * PackageInstaller sessions. The server answers queued responses first in, first out, so the order
 * in publish must match the order in which the checker makes its requests.
 */
package app.update

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import app.api.ApiClient
import app.command.CommandHandler
import config.Prefs
import core.CoroutineUtils
import kotlinx.coroutines.runBlocking
import logging.AppLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller

    @Before
    fun setUp() {
        // Port 0 lets the OS pick a free port, so the base URL differs from run to run.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.sp.edit().putString("api_base", server.url("/").toString())
            .putString("device_id", "d1").putString("device_token", "t1").commit()
        // The shared ApiClient.instance is cleared, since api_base changes with every test.
        ApiClient.instance = null
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Queues the version metadata, whose url points back at this server's /files/app.apk, and then
     * the file body that the download receives.
     */
    private fun publish(versionCode: Int, sha256: String) {
        server.enqueue(MockResponse().setBody(JSONObject().put("version_code", versionCode)
            .put("url", server.url("/files/app.apk").toString()).put("sha256", sha256).toString()))
        server.enqueue(MockResponse().setBody("APK-BYTES"))
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndInstalledThroughASession() = runBlocking {
        // The digest is given in upper case, so a successful install shows the hash check does not
        // depend on letter case.
        publish(99, CoroutineUtils.digest("APK-BYTES").uppercase())

        assertTrue(UpdateChecker(app, false)())

        // The first request is the version query, which carries the channel and the installed
        // version code. The second is the download, sent without an Authorization header.
        assertEquals("/api/app/latest?channel=stable&current=${Prefs.versionCode(app)}", server.takeRequest().path)
        val download = server.takeRequest()
        assertEquals("/files/app.apk", download.path)
        assertNull(download.getHeader("Authorization"))
        // The downloaded file is named from the published version code, 99 here.
        assertEquals("APK-BYTES", File(app.filesDir, "updates/calredex-99.apk").readText())
        val session = installer.allSessions.single()
        // The installer answers through the session's PendingIntent, filling in the status.
        PendingIntent.getBroadcast(app, session.sessionId, Intent("com.calredex.kiosk.INSTALL_RESULT").setPackage(app.packageName),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        // Idling the main looper delivers the status broadcast, so the result is logged before the
        // log tail is read.
        shadowOf(Looper.getMainLooper()).idle()
        val log = AppLog.tail(2000)
        assertTrue(log, log.contains("Actualizacion instalada"))
    }

    @Test
    fun badHashOrDisabledOtaInstallNothingButUpdateAppForcesTheCheck() = runBlocking {
        publish(99, "0".repeat(64))
        // If the file does not match the published hash, the check returns false, opens no session
        // and leaves no file in updates.
        assertFalse(UpdateChecker(app, false)())
        assertTrue(installer.allSessions.isEmpty())
        assertEquals(0, File(app.filesDir, "updates").listFiles()!!.size)

        Prefs.sp.edit().putString("remote_config", """{"ota_enabled":false}""").commit()
        assertFalse(UpdateChecker(app, false)())
        // The first check made two requests, for metadata and download. A count of 2 therefore
        // shows the check with ota_enabled false sent none.
        assertEquals(2, server.requestCount)

        server.enqueue(MockResponse().setBody("""{"version_code":0}"""))
        // The update_app command still queries the server, which brings the count to 3. Version
        // code 0 is not newer, so it returns false and installs nothing.
        assertFalse(CommandHandler.handleCommand(app, "update_app", JSONObject()))
        assertEquals(3, server.requestCount)
        assertTrue(installer.allSessions.isEmpty())
    }
}
