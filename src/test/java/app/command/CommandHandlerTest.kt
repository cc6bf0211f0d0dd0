/*
 * Checks how CommandHandler runs a JSON array of device commands and acknowledges each one to the
 * server. setUp queues eight empty JSON responses and points api_base at the MockWebServer. next()
 * turns each recorded request into either its path or, for an acknowledgment, "id ok detail", so
 * the expected order of requests reads as a simple list.
 */
package app.command

import android.app.AlarmManager
import android.content.Context
import android.content.ContextWrapper
import app.api.ApiClient
import config.Prefs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class CommandHandlerTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Eight responses cover the six requests the first test makes, with some to spare.
        repeat(8) { server.enqueue(MockResponse().setBody("{}")) }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.sp.edit().putString("api_base", server.url("/").toString()).commit()
        ApiClient.instance = null
    }

    @After
    fun tearDown() = server.shutdown()

    /** Next request as "path ok detail" (acks) or just its path. */
    private fun next(): String {
        val r = server.takeRequest()
        // Requests other than acknowledgments, such as the log upload, come back as their path
        // alone.
        if (r.path != "/api/device/command-ack") return r.path!!
        val ack = JSONObject(r.body.readUtf8())
        return "${ack.getString("command_id")} ${ack.getBoolean("ok")} ${ack.getString("detail")}"
    }

    @Test
    fun commandsRunAndAreAcknowledgedAndSetConfigArmsTheAlarms() = runBlocking {
        // The batch mixes a set_config with alarm times, send_logs, an unknown type, an entry
        // without an id, an ftp URL, and an https URL with a trailing space.
        CommandHandler.handleCommands(app, JSONArray("""[
            {"id":"c1","type":"set_config","args":{"config":
                {"screen_on_time":"07:30","screen_off_time":"22:00","nightly_reboot_time":"03:15"}}},
            {"id":"c2","type":"send_logs"},
            {"id":"c3","type":"teleport"},
            {"type":"clear_cache"},
            {"id":"c4","type":"set_url","args":{"url":"ftp://x"}},
            {"id":"c5","type":"set_url","args":{"url":"https://portal.example/p "}}]"""))

        assertEquals("c1 true ok", next())
        assertEquals("/api/device/logs", next())
        assertEquals("c2 true ok", next())
        // An unknown type is acknowledged as failed with the detail no aplicable.
        assertEquals("c3 false no aplicable", next())
        // The clear_cache entry has no id and sends no acknowledgment, so c4 comes next; its ftp
        // URL is refused.
        assertEquals("c4 false no aplicable", next())
        assertEquals("c5 true ok", next())
        assertEquals(6, server.requestCount)
        // The accepted URL is stored without its trailing space.
        assertEquals("https://portal.example/p", Prefs.sp.getString("portal_url", null))
        assertEquals("07:30", Prefs.remoteConfig.getString("screen_on_time"))
        // Robolectric's shadow lists the alarms that set_config scheduled, and each
        // PendingIntent's saved intent gives its action.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(
            setOf("com.calredex.kiosk.SCREEN_ON", "com.calredex.kiosk.SCREEN_OFF", "com.calredex.kiosk.NIGHTLY_REBOOT"),
            alarms.map { shadowOf(it.operation).savedIntent.action }.toSet())
        // All three alarms repeat daily.
        assertTrue(alarms.all { it.interval == AlarmManager.INTERVAL_DAY })
    }

    @Test
    fun failingCommandIsAcknowledgedWithItsErrorAndTheRestStillRun() = runBlocking {
        // A context whose AlarmManager is null makes set_config fail when it schedules alarms.
        val noAlarms = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? =
                if (name == Context.ALARM_SERVICE) null else super.getSystemService(name)
        }
        CommandHandler.handleCommands(noAlarms, JSONArray("""[
            {"id":"c1","type":"set_config","args":{"config":{"cache_max_mb":100}}},
            {"id":"c2","type":"reload"}]"""))

        val failed = next()
        // The failure is acknowledged with ok false and a detail that mentions AlarmManager, and
        // c2 still runs.
        assertTrue(failed, failed.startsWith("c1 false ") && failed.contains("AlarmManager"))
        assertEquals("c2 true ok", next())
        // The new config is stored even though the alarm step failed.
        assertEquals(100, Prefs.remoteConfig.getInt("cache_max_mb"))
    }
}
