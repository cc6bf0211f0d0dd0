/*
 * Checks that AppLog keeps a bounded tail: after 5000 info lines and one error, the whole tail
 * fits in 64 KiB, ends with the error line and still holds the newest info line.
 */
package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @Test
    public void tailIsBoundedAndKeepsTheNewestLines() {
        for (int i = 0; i < 5000; i++) {
            AppLog.info("linea " + i);
        }
        AppLog.error("ultima", new IllegalStateException("fallo"));
        String all = AppLog.tail(Integer.MAX_VALUE);
        assertTrue(all.length() <= 64 * 1024);
        assertTrue(all.endsWith("E ultima | java.lang.IllegalStateException: fallo\n"));
        // tail counts characters, not lines.
        assertEquals(20, AppLog.tail(20).length());
        assertTrue(AppLog.tail(200).contains("linea 4999"));
    }
}
