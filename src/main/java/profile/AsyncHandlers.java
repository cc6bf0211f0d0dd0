/*
 * Builds a Handler whose messages are asynchronous, so sync barriers do not hold them back.
 */
package profile;

import android.os.Handler;
import android.os.Looper;

// Handler asincrono (API 28+).
public final class AsyncHandlers {
    private AsyncHandlers() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
