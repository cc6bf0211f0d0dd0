package scheduler;

import android.content.Context;
import android.content.Intent;

import app.broadcast.LocalBroadcaster;

/**
 * Enciende y apaga la pantalla del reproductor tapándola
 * con la capa negra (difusión local BLACKOUT, que atiende MainActivity).
 */
public final class ScreenController {

    private ScreenController() {
    }

    public static void turnOn(Context context) {
        sendBlackout(context, false);
    }

    public static void turnOff(Context context) {
        sendBlackout(context, true);
    }

    private static void sendBlackout(Context context, boolean on) {
        Intent intent = new Intent("com.calredex.kiosk.BLACKOUT").putExtra("blackout_on", on);
        LocalBroadcaster.getInstance(context).send(intent);
    }
}
