/*
 * Robolectric tests of MainActivity's pairing, player, recovery and kiosk paths against a
 * MockWebServer with a custom dispatcher. The dispatcher records every path, answers register with
 * the next queued code and answers pairing polls with the current pairing text. Tests change that
 * text to move the device from pending to assigned or expired. Activities start through launch so
 * tearDown can destroy each one. waitUntil runs the main looper while network threads work in real
 * time, and idleFor jumps the fake clock over delayed polls and retries.
 */
package com.calredex.kiosk.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.WindowManager
import app.webview.CalreDexNative
import app.webview.PageClient
import com.calredex.kiosk.R
import config.Prefs
import monitor.ActionType
import monitor.AppController
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    /**
     * The dispatcher runs on server threads while tests read these from the test thread, so
     * thread-safe queues are used.
     */
    private val codes = ConcurrentLinkedQueue<String>()
    private val paths = ConcurrentLinkedQueue<String>()
    /**
     * Written by the test thread and read by the dispatcher thread, so it is volatile.
     */
    @Volatile private var pairing = """{"status":"pending"}"""
    /**
     * Only compared with the URL the WebView was asked to load. Nothing is fetched from it.
     */
    private val portal = "http://127.0.0.1:9/portal"
    /**
     * Keeps every controller so tearDown can destroy the activities still alive.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // add on a ConcurrentLinkedQueue always returns true, so this branch only records
                // the path and never answers.
                !paths.add(request.path!!) -> MockResponse()
                request.path!!.startsWith("/api/device/register") ->
                    MockResponse().setBody("""{"pairing_code":"${codes.poll()}"}""")
                request.path!!.startsWith("/api/device/pairing") -> MockResponse().setBody(pairing)
                else -> MockResponse().setBody("{}")
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.sp.edit().putString("api_base", "http://127.0.0.1:${server.port}").commit()
        MainActivity.kioskStarted = false // estado del proceso: no pasa de una prueba a otra
    }

    @After
    fun tearDown() {
        // Robolectric no cierra las actividades: sin esto, su sondeo seguiria en la prueba siguiente.
        started.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.shutdown()
    }

    /**
     * MAIN plus HOME starts the activity the way the home screen does.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
    ).setup().also { started.add(it) }

    /**
     * Stored credentials and portal_url skip pairing, and the method returns once the WebView has
     * loaded the portal.
     */
    private fun registered(): MainActivity {
        Prefs.sp.edit().putString("device_id", "d1").putString("device_token", "t1")
            .putString("portal_url", portal).commit()
        val a = launch().get()
        waitUntil { loaded(a) == portal }
        return a
    }

    /**
     * Each pass runs every due main-looper task and then sleeps 10 ms so network threads can move
     * on. If 60 s of real time pass without the check holding, the test fails.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condicion no alcanzada")
    }

    /**
     * Moves the fake clock forward by whole seconds and runs the delayed tasks that fall due.
     */
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun loaded(a: MainActivity): String? = shadowOf(a.binding.webView).lastLoadedUrl

    private fun pageClient(a: MainActivity) = shadowOf(a.binding.webView).webViewClient as PageClient

    @Test
    fun freshInstallShowsCodeAndQrThenPlayerOnAssignment() {
        codes.add("K7Q2P9")
        val a = launch().get()
        // The first register answer supplies the code, and the QR drawable is rendered at 512 by
        // 512.
        waitUntil { a.binding.qrImage.drawable != null }
        assertEquals("K7Q2P9", a.binding.codeText.text.toString())
        assertEquals("Esperando asignacion...", a.binding.pairingMessage.text.toString())
        val qr = (a.binding.qrImage.drawable as BitmapDrawable).bitmap
        assertEquals(512, qr.width)
        assertEquals(512, qr.height)
        // The poll carries the shown code as its code parameter.
        waitUntil { paths.any { it.startsWith("/api/device/pairing") && it.contains("code=K7Q2P9") } }

        pairing = """{"device_id":"d9","token":"tok","portal_url":"$portal"}"""
        // La respuesta pendiente puede procesarse despues: cada vuelta adelanta el sondeo de 5 s.
        waitUntil { idleFor(5); loaded(a) == portal }
        // After assignment the credentials from the pairing answer are saved, the panel is hidden
        // and kiosk mode starts.
        assertEquals("d9", Prefs.sp.getString("device_id", null))
        assertEquals("tok", Prefs.sp.getString("device_token", null))
        assertEquals(View.GONE, a.binding.pairingPanel.visibility)
        assertTrue(MainActivity.kioskStarted)
    }

    @Test
    fun expiredCodeIsReplacedByANewOne() {
        codes.addAll(listOf("OLD111", "NEW222"))
        // With every poll answering expired, the stored code is cleared. Once polls answer pending
        // again, a new register call supplies NEW222, which is shown and stored.
        pairing = """{"status":"expired"}"""
        val a = launch().get()
        // Antes del alta tampoco hay codigo: se espera a que se consulte OLD111 y se descarte.
        waitUntil { paths.any { it.contains("code=OLD111") } && Prefs.sp.getString("pairing_code", null) == null }
        pairing = """{"status":"pending"}"""
        idleFor(5)
        waitUntil { a.binding.codeText.text.toString() == "NEW222" }
        assertEquals("NEW222", Prefs.sp.getString("pairing_code", null))
    }

    @Test
    fun withoutServerShowsNetworkErrorAndKeepsRetrying() {
        // Nothing listens on this port, so each attempt fails and the network-error text shows in
        // both message fields.
        Prefs.sp.edit().putString("api_base", "http://127.0.0.1:1").commit()
        val a = launch().get()
        waitUntil { a.binding.pairingMessage.text.toString() == "Sin conexion con el servidor. Reintentando..." }
        assertEquals(a.getString(R.string.activation_network_error), a.binding.statusText.text.toString())

        codes.add("BACK01")
        // Pointing back at the server and idling 15 s lets a later retry reach register, and the
        // normal pairing message returns.
        Prefs.sp.edit().putString("api_base", "http://127.0.0.1:${server.port}").commit()
        idleFor(15)
        waitUntil { a.binding.codeText.text.toString() == "BACK01" }
        assertEquals(a.getString(R.string.pairing_message), a.binding.statusText.text.toString())
    }

    @Test
    fun registeredDeviceStartsPlayerWithBridge() {
        val a = registered()
        assertEquals(View.GONE, a.binding.pairingPanel.visibility)
        // With credentials already stored, no register request is made.
        assertTrue(paths.none { it.startsWith("/api/device/register") })
        val bridge = shadowOf(a.binding.webView).getJavascriptInterface("CalreDexNative") as CalreDexNative
        assertEquals("d1", bridge.deviceId())
        assertEquals("t1", bridge.deviceToken())
        // A heartbeat from the page stores its status text and resets recoveryAttempts from 3 to
        // 0.
        AppController.recoveryAttempts.set(3)
        bridge.heartbeat("reproduciendo")
        assertEquals("reproduciendo", AppController.statusText)
        assertEquals(0, AppController.recoveryAttempts.get())
        // reportPlay returns a 64-character hash and records one play.
        val hash = bridge.reportPlay("""{"publicidad_id":"ad1","duracion_ms":1000}""")
        assertEquals(64, hash.length)
        assertEquals(1L, aldedor.PlayRecorder.INSTANCE.countAll())
    }

    @Test
    fun loadFailureRetriesWithBackoffAndSuccessClearsIt() {
        val a = registered()
        val client = pageClient(a)
        client.onPageStarted(a.binding.webView, portal, null)
        client.onReceivedError(a.binding.webView, -2, "sin red", portal)
        client.onPageFinished(a.binding.webView, portal) // el WebView lo llama tambien tras el fallo
        assertEquals(View.VISIBLE, a.binding.errorOverlay.visibility)
        // The delay starts at 5000 and doubles on each error, so it is 10000 after one failure.
        assertEquals(10000L, a.retryDelayMs)
        assertEquals(a.getString(R.string.status_portal_error), a.binding.statusMessage.text.toString())

        val next = "http://127.0.0.1:9/otro"
        Prefs.sp.edit().putString("portal_url", next).commit()
        // The retry fires after the 5000 ms delay that was current when the error came. At 4 s the
        // old URL is still loaded, and at 5 s the page reloads with the portal_url read then.
        idleFor(4)
        assertEquals(portal, loaded(a))
        idleFor(1)
        assertEquals(next, loaded(a))

        client.onPageStarted(a.binding.webView, next, null)
        // A load that finishes without error hides the overlay and status, shows the WebView and
        // resets the delay to 5000.
        client.onPageFinished(a.binding.webView, next)
        assertEquals(View.GONE, a.binding.errorOverlay.visibility)
        assertEquals(View.GONE, a.binding.statusMessage.visibility)
        assertEquals(View.VISIBLE, a.binding.webView.visibility)
        assertEquals(5000L, a.retryDelayMs)
    }

    @Test
    fun retryDelayDoublesUpToOneMinute() {
        val a = registered()
        pageClient(a).onPageStarted(a.binding.webView, portal, null)
        // Each delay is read before its error. 5000 doubles to 10000, 20000 and 40000, and the
        // next doubling, 80000, is capped at 60000.
        val delays = (1..6).map {
            val d = a.retryDelayMs
            pageClient(a).onReceivedError(a.binding.webView, -2, null, portal)
            d
        }
        assertEquals(listOf(5000L, 10000L, 20000L, 40000L, 60000L, 60000L), delays)
    }

    @Test
    fun recoveryReloadsInPlaceOrRecreatesTheScreen() {
        val a = registered()
        val next = "http://127.0.0.1:9/nuevo"
        Prefs.sp.edit().putString("portal_url", next).commit()
        // RELOAD reloads with the current portal_url. RESTART_ACTIVITY finishes this activity,
        // which is then destroyed.
        AppController.dispatch(ActionType.RELOAD)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(next, loaded(a))

        AppController.dispatch(ActionType.RESTART_ACTIVITY)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(a.isDestroyed)
    }

    @Test
    fun threeBlankSamplesInARowReloadThePage() {
        val a = registered()
        val web = a.binding.webView
        pageClient(a).onPageFinished(web, portal)
        // After a finished load, 120 s of fake time lets the blank check run its script. The
        // check's callback is kept, so results can be fed in by hand.
        idleFor(120)
        web.right = 640; web.bottom = 360 // el WebView de Robolectric se mide 0x0
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("video"))
        val callback = shadowOf(web).lastEvaluatedJavascriptCallback
        val next = "http://127.0.0.1:9/recarga"
        Prefs.sp.edit().putString("portal_url", next).commit()

        // A "true" sample resets the count, so two blanks followed by a good frame leave it at 0.
        callback.onReceiveValue("false")
        callback.onReceiveValue("false")
        callback.onReceiveValue("true")
        assertEquals(0, a.failureCount)
        callback.onReceiveValue("false")
        callback.onReceiveValue("false")
        assertEquals(2, a.failureCount)
        assertEquals(portal, loaded(a))
        // The third blank in a row reloads with the new portal_url and sets the count back to 0.
        callback.onReceiveValue("false")
        assertEquals(0, a.failureCount)
        assertEquals(next, loaded(a))
    }

    @Test
    fun screenBroadcastsBlackoutExitKioskAndScreenshot() {
        val a = registered()
        fun send(i: Intent) {
            // The broadcast is limited to this package, and idling then runs the receiver.
            a.sendBroadcast(i.setPackage(a.packageName))
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(Intent("com.calredex.kiosk.BLACKOUT").putExtra("blackout_on", true))
        assertEquals(View.VISIBLE, a.binding.cover.visibility)
        send(Intent("com.calredex.kiosk.BLACKOUT").putExtra("blackout_on", false))
        assertEquals(View.GONE, a.binding.cover.visibility)

        assertTrue(shadowOf(a).isLockTask)
        // EXIT_KIOSK ends lock task, and a pause and resume afterwards does not start it again.
        send(Intent("com.calredex.kiosk.EXIT_KIOSK"))
        assertFalse(shadowOf(a).isLockTask)
        started.last().pause().resume()
        assertFalse(shadowOf(a).isLockTask)

        send(Intent("com.calredex.kiosk.SCREENSHOT").putExtra("request_id", "r1"))
        // A screenshot request leads to an upload that carries request_id in the query.
        waitUntil { paths.any { it.startsWith("/api/device/screenshot?request_id=r1") } }
    }

    @Test
    fun kioskModeLocksTheScreenAndSettingsReleaseIt() {
        val a = registered()
        assertTrue(MainActivity.kioskStarted)
        assertTrue(shadowOf(a).isLockTask)
        // Kiosk mode also keeps the screen on through the window flag.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val bridge = shadowOf(a.binding.webView).getJavascriptInterface("CalreDexNative") as CalreDexNative
        // Opening settings with a PIN leaves lock task, clears kioskStarted and starts
        // SettingsActivity with the PIN as the pin extra.
        bridge.openSettings("1234")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(a).isLockTask)
        assertFalse(MainActivity.kioskStarted)
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals("1234", settings.getStringExtra("pin"))
    }
}
