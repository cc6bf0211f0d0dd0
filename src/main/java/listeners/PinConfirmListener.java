package listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.calredex.kiosk.ui.SettingsActivity;

import config.Prefs;

/** Aceptar del dialogo de PIN: con el PIN de tecnico abre los ajustes; si no, cierra la pantalla. */
public final class PinConfirmListener implements DialogInterface.OnClickListener {
    public final EditText pinInput;
    public final SettingsActivity activity;

    public PinConfirmListener(EditText pinInput, SettingsActivity activity) {
        this.pinInput = pinInput;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String expected = Prefs.sp.getString("tech_pin", "246810");
        if (pinInput.getText().toString().equals(expected)) {
            activity.setupUi();
        } else {
            activity.finish();
        }
    }
}
