package monitor;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function1;
import logging.AppLog;

// Estado del reproductor compartido por la pantalla, el vigilante y la telemetria.
public final class AppController {
    public static final String tag = "AppController";

    public static volatile String currentUrl;
    public static volatile String statusText = "arrancando";
    /** Ultima señal de vida (latido de la web o paso del alta), en elapsedRealtime. */
    public static volatile long statusSince = SystemClock.elapsedRealtime();
    public static volatile long lastLoadTime;
    public static volatile String lastError;
    public static final AtomicInteger recoveryAttempts = new AtomicInteger();

    /** Recuperacion de la pantalla en marcha; la pone MainActivity mientras existe. */
    public static volatile Function1 recoveryListener;

    private AppController() {
    }

    /** Pide a la pantalla en marcha que se recupere. */
    public static void dispatch(ActionType action) {
        Function1 listener = recoveryListener;
        if (listener == null) {
            AppLog.warn("Sin pantalla activa para " + action);
            return;
        }
        listener.invoke(action);
    }
}
