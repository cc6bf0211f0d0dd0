/*
 * Drives the settings screen under Robolectric: open starts it with or without a PIN extra,
 * answerPin goes through the PIN dialog shown when the extra is absent, and each test then clicks
 * one button and checks stored preferences, the info text, alarms, started activities or lock-task
 * state. Buttons that end the process are run inside exitStatus, which turns the exit into a
 * returned status so the test JVM keeps running. The static flags SettingsActivity.settingsVisible
 * and MainActivity.installPending are raised while the screen is up and lowered again by onStop.
 */
package com.calredex.kiosk.ui

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import aldedor.PlayRecorder
import app.cache.CacheManager
import config.Prefs
import lockdown.KioskMode
import logging.AppLog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    // Abre los ajustes como MainActivity: Intent con el extra "pin" solo si hay PIN.
    private fun open(pin: String?): SettingsActivity {
        val intent = Intent(ctx, SettingsActivity::class.java)
        if (pin != null) intent.putExtra("pin", pin)
        // setup() takes the activity through create, start and resume, so its views are bound and
        // any PIN dialog is already showing when this returns.
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    /**
     * Runs every task queued on the paused main looper, such as work posted back from a dialog
     * click or from a background thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // restartApp termina el proceso: se impide Runtime.exit y se devuelve el estado pedido.
    @Suppress("DEPRECATION")
    private fun exitStatus(block: () -> Unit): Int? {
        var status: Int? = null
        // The empty checkPermission lets every other check pass, including the one
        // System.setSecurityManager(null) makes in finally; checkExit records the code and throws,
        // so the exit never happens.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) { status = code; throw SecurityException("exit") }
        })
        // The SecurityException from checkExit ends block early and is swallowed here; status
        // stays null when block never asks to exit.
        try { block() } catch (e: SecurityException) {} finally { System.setSecurityManager(null) }
        return status
    }

    private fun answerPin(pin: String?): SettingsActivity {
        val activity = open(null)
        // With no pin extra, the PIN prompt is the latest AlertDialog, and its view is the
        // EditText that the PIN is typed into.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        if (pin == null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        } else {
            (shadowOf(dialog).view as EditText).setText(pin)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Idles so the result of the click (finishing, or filling the info view) has run before
        // the caller looks at the activity.
        idle()
        return activity
    }

    @Test
    fun rightPinExtraOpensAtOnceAndMarksSettingsVisible() {
        // The stored base ends in a slash, and the field is expected to show it without one.
        Prefs.sp.edit().putString("api_base", "http://127.0.0.1:8080/").commit()
        val activity = open("246810")
        assertTrue(activity.binding.infoView.text.startsWith("Version:"))
        assertEquals("http://127.0.0.1:8080", activity.binding.apiBaseInput.text.toString())
        // No portal_url is stored, so the field shows the value the screen falls back to.
        assertEquals("https://play.signage.example", activity.binding.portalUrlInput.text.toString())
        assertTrue(SettingsActivity.settingsVisible && MainActivity.installPending)
        activity.onStop()
        assertFalse(SettingsActivity.settingsVisible || MainActivity.installPending)
    }

    @Test
    fun pinDialog() {
        // With tech_pin stored as 1357, the 246810 that opens the screen in the other tests counts
        // as wrong here, and cancelling the dialog also finishes the activity.
        Prefs.sp.edit().putString("tech_pin", "1357").commit()
        val right = answerPin("1357")
        assertFalse(right.isFinishing)
        // A right PIN fills the info view; a wrong one finishes the activity before the view is
        // filled, so it stays empty.
        assertTrue(right.binding.infoView.text.isNotEmpty())
        val wrong = answerPin("246810")
        assertTrue(wrong.isFinishing)
        assertEquals("", wrong.binding.infoView.text.toString())
        assertTrue(answerPin(null).isFinishing)
    }

    @Test
    fun infoText() {
        Prefs.sp.edit().putString("device_id", "pantalla-7").putString("pairing_code", "K7Q2")
            .putLong("server_time_offset", 42L).commit()
        // One file of 3 * 1024 * 1024 bytes is expected to read as 1 file of 3 MB in the cache
        // line.
        File(CacheManager.dir, "a.mp4").writeBytes(ByteArray(3 * 1024 * 1024))
        // One recorded play that has not been sent yet shows as 1 emission with 1 pending.
        PlayRecorder.INSTANCE.recordPlay(JSONObject().put("publicidad_id", "ad-1"))
        AppLog.info("marca de la prueba")
        val info = open("246810").binding.infoView.text.toString()
        // Each expected line, including the seeded 42 ms offset and the log message written above,
        // is matched as a substring, so the column padding must stay exactly as written.
        for (line in listOf("Version:      1.0 (1)", "Pantalla:     pantalla-7", "Codigo alta:  K7Q2",
                "Modo kiosco:  soft (propietario: false)", "Lanzador:     si", "Cache:        1 ficheros / 3 MB",
                "Emisiones:    1 (pendientes: 1)", "Desfase reloj: 42 ms", "marca de la prueba")) {
            assertTrue(line, info.contains(line))
        }
    }

    @Test
    fun saveStoresValidFieldsAndRestarts() {
        val activity = open("246810")
        // Both inputs carry surrounding spaces and the API base also ends in two slashes; saving
        // trims the spaces, strips the trailing slashes and then exits with status 0.
        activity.binding.portalUrlInput.setText("  https://portal.test/p  ")
        activity.binding.apiBaseInput.setText(" http://127.0.0.1:9/api// ")
        assertEquals(0, exitStatus { activity.binding.saveButton.performClick() })
        assertEquals("https://portal.test/p", Prefs.sp.getString("portal_url", null))
        assertEquals("http://127.0.0.1:9/api", Prefs.sp.getString("api_base", null))
    }

    @Test
    fun saveKeepsBlankOrInvalidFields() {
        Prefs.sp.edit().putString("portal_url", "https://old.test").putString("api_base", "https://api.old").commit()
        val activity = open("246810")
        // A blank portal URL and an ftp: API base are both rejected, so the values stored before
        // the save remain.
        activity.binding.portalUrlInput.setText("   ")
        activity.binding.apiBaseInput.setText("ftp://x")
        exitStatus { activity.binding.saveButton.performClick() }
        assertEquals("https://old.test", Prefs.sp.getString("portal_url", null))
        assertEquals("https://api.old", Prefs.sp.getString("api_base", null))
    }

    @Test
    fun clearCacheEmptiesDirAndRefreshesInfo() {
        File(CacheManager.dir, "b.webm").writeText("x")
        val activity = open("246810")
        // Clearing deletes the cached file and rewrites the info text at once, without reopening
        // the screen.
        activity.binding.clearCacheButton.performClick()
        assertEquals(0, CacheManager.dir.listFiles()!!.size)
        assertTrue(activity.binding.infoView.text.contains("Cache:        0 ficheros"))
    }

    @Test
    fun updateChecksTheServerAndToasts() {
        val server = MockWebServer()
        // Port 0 lets the system pick a free loopback port; server.url("/") below then gives the
        // base with that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // A version_code of 0 is not newer than the app's own, so the check should end in the
        // up-to-date toast.
        server.enqueue(MockResponse().setBody("{\"version_code\":0}"))
        Prefs.sp.edit().putString("api_base", server.url("/").toString()).commit()
        open("246810").binding.updateButton.performClick()
        // The request is made off the main thread, so the test blocks here for up to 60 s until it
        // arrives.
        val request = server.takeRequest(60, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(request!!.path!!.startsWith("/api/app/latest"))
        val until = System.currentTimeMillis() + 60_000
        // The toast is posted back to the main looper, so the loop idles that looper every 20 ms
        // until a toast appears or a minute has passed.
        while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < until) { idle(); Thread.sleep(20) }
        assertEquals("Ya esta en la ultima version", ShadowToast.getTextOfLatestToast())
        server.shutdown()
    }

    @Test
    fun exitKioskLeavesLockTask() {
        Prefs.sp.edit().putString("api_base", "http://127.0.0.1:1").commit()
        val player = Robolectric.buildActivity(MainActivity::class.java).setup()
        // KioskMode.enter puts the player's task into lock-task mode before the settings open over
        // it.
        KioskMode.enter(player.get())
        val activity = open("246810")
        // The player is stopped while the settings are on top, and lock-task mode must still be
        // active at that point.
        player.pause().stop()
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        assertTrue(am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)
        activity.binding.exitKioskButton.performClick()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // De vuelta al reproductor, sigue fuera del modo kiosco.
        player.restart().resume()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        player.pause().stop().destroy()
    }

    @Test
    fun restartSchedulesRelaunchStartsPlayerAndExits() {
        val activity = open("246810")
        // The alarm, the started MainActivity and the finishing state are all checked after the
        // exit, so the click must produce all three before it ends the process.
        assertEquals(0, exitStatus { activity.binding.restartButton.performClick() })
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertEquals("com.calredex.kiosk.RELAUNCH", shadowOf(alarm!!.operation).savedIntent.action)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("ajustes", started.getStringExtra("reason"))
        assertTrue(activity.isFinishing)
    }
}
