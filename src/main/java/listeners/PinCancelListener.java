package listeners;

import android.content.DialogInterface;

import com.calredex.kiosk.ui.SettingsActivity;

/** Cancelar del dialogo de PIN (tipo 0, el unico): cierra la pantalla de ajustes. */
public final class PinCancelListener implements DialogInterface.OnClickListener {
    public final SettingsActivity activity;
    public final int kind;

    public PinCancelListener(SettingsActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
