/*
 * Checks two rules of Prefs on fresh preferences: a device counts as registered only when a
 * device_id and a non-blank device_token are both stored, and remote config reads fall back to an
 * empty object and to the caller's default when the stored JSON is missing or malformed.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void registeredOnlyWithIdAndToken() {
        assertFalse(Prefs.isRegistered());
        Prefs.sp.edit().putString("device_id", "d1").commit();
        assertFalse(Prefs.isRegistered());
        // A token made only of a space counts as absent.
        Prefs.sp.edit().putString("device_token", " ").commit();
        assertFalse(Prefs.isRegistered());
        Prefs.sp.edit().putString("device_token", "t1").commit();
        assertTrue(Prefs.isRegistered());
    }

    @Test
    public void remoteConfigIsEmptyWhenAbsentOrBad() {
        assertEquals(0, Prefs.getRemoteConfig().length());
        Prefs.sp.edit().putString("remote_config", "{not json").commit();
        assertEquals(0, Prefs.getRemoteConfig().length());
        assertEquals(120L, Prefs.getLongPref(120, "watchdog_timeout_sec"));
        Prefs.sp.edit().putString("remote_config", "{\"watchdog_timeout_sec\":30,\"cache_max_mb\":\"64\"}").commit();
        assertEquals(30L, Prefs.getLongPref(120, "watchdog_timeout_sec"));
        // Remote config values stored as strings are parsed as well, as cache_max_mb shows.
        assertEquals(64, Prefs.getIntPref(2048, "cache_max_mb"));
    }
}
