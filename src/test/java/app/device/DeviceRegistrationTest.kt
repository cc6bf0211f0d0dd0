/*
 * Tests how DeviceRegistration pairs a device with the server and turns the answer into stored
 * credentials. The first test fetches a pairing code, then polls for an assignment and checks the
 * stored id, token, portal URL and remote config. The second has the server return credentials at
 * once and checks that a javascript: portal URL is not stored.
 */
package app.device

import app.api.ApiClient
import app.kiosk.coroutines.ActivityCallbackLambda
import com.calredex.kiosk.ui.MainActivity
import config.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        Prefs.sp.edit().putString("api_base", server.url("/").toString()).commit()
        ApiClient.instance = null
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun pairingCodeIsKeptAndPollingStoresTheAssignment() {
        // An activity that is built but not started serves as the polling callback's target.
        val activity = Robolectric.buildActivity(MainActivity::class.java).get()
        // Runs the suspend steps on an IO thread rather than the test thread.
        runBlocking(Dispatchers.IO) { pairAndPoll(activity) }
    }

    private suspend fun pairAndPoll(activity: MainActivity) {
        server.enqueue(MockResponse().setBody("""{"pairing_code":"ABC123"}"""))
        server.enqueue(MockResponse().setBody(
            """{"device_id":"d1","token":"t1","portal_url":"https://p.example/x ","config":{"ota_enabled":false}}"""))
        assertEquals("ABC123", DeviceRegistration.fetchPairingCode(app))
        // The second call asks nothing of the server, since the code is kept after the first; the
        // request count of 2 below confirms this.
        assertEquals("ABC123", DeviceRegistration.fetchPairingCode(app))

        // Polling gets the second queued answer, which carries credentials, a portal URL with a
        // trailing space, and config.
        val reg = DeviceRegistration.pollAssignment(app, ActivityCallbackLambda(activity, 3))

        // The returned registration keeps the trailing space, while the stored portal_url checked
        // below is trimmed.
        assertEquals(DeviceRegistration.Registration("d1", "t1", "https://p.example/x "), reg)
        val register = server.takeRequest()
        assertEquals("/api/device/register", register.path)
        // Registration sends the hardware id in its JSON body.
        assertEquals(Prefs.hardwareId(app), JSONObject(register.body.readUtf8()).getString("hardware_id"))
        // Polling passes the hardware id and the pairing code as query parameters.
        assertEquals("/api/device/pairing?hardware_id=${Prefs.hardwareId(app)}&code=ABC123", server.takeRequest().path)
        assertEquals(2, server.requestCount)
        assertTrue(Prefs.isRegistered)
        assertEquals("https://p.example/x", Prefs.sp.getString("portal_url", null))
        assertFalse(Prefs.remoteConfig.getBoolean("ota_enabled"))
    }

    @Test
    fun knownHardwareRecoversCredentialsAndOnlyHttpPortalsAreKept() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"device_id":"d2","token":"t2","portal_url":"javascript:alert(1)"}"""))
        // Credentials in the register answer mean no pairing code is returned or stored, yet the
        // device counts as registered.
        assertNull(DeviceRegistration.fetchPairingCode(app))
        assertTrue(Prefs.isRegistered)
        assertNull(Prefs.sp.getString("portal_url", null))
        assertNull(Prefs.sp.getString("pairing_code", null))
        // A blank token makes parseRegistration return null.
        assertNull(DeviceRegistration.parseRegistration(JSONObject("""{"device_id":"d3","token":" "}""")))
    }
}
