package app.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends the app's internal broadcasts (EXIT_KIOSK, SCREENSHOT, BLACKOUT) restricted to this
 * package.
 */
public final class LocalBroadcaster {
    private final Context appContext;

    private LocalBroadcaster(Context context) {
        this.appContext = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        return new LocalBroadcaster(context.getApplicationContext());
    }

    public void send(Intent intent) {
        this.appContext.sendBroadcast(intent.setPackage(this.appContext.getPackageName()));
    }
}
