/*
 * Shows a technician settings screen that is gated by a PIN. onCreate binds eight required child
 * views of the inflated ScrollView into a SettingsBinding and creates a KioskPolicy. It then calls
 * setupUi at once if the intent's pin extra equals the stored tech_pin; otherwise it shows a modal
 * numeric PIN dialog whose buttons are handled by separate listener classes. From onStart to
 * onStop, two static flags make the watchdog skip its foreground recovery. restartApp schedules an
 * alarm, relaunches MainActivity and ends the process.
 */
package com.calredex.kiosk.ui;

import app.cache.CacheManager;

import databinding.SettingsBinding;

import listeners.SettingsClickListener;
import listeners.PinConfirmListener;
import listeners.PinCancelListener;

import logging.AppLog;

import config.Prefs;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calredex.kiosk.R;

import androidx.activity.ComponentActivity;

import org.json.JSONObject;

import app.kiosk.policy.KioskPolicy;

import scheduler.AlarmScheduler;

import aldedor.PlayRecorder;

/**
 * Ajustes de técnico, protegidos por PIN.
 */
public final class SettingsActivity extends ComponentActivity {

    /**
     * Read by KioskWatchdogService.checkWatchdog; volatile makes each write from onStart or onStop
     * visible to other threads without locking.
     */
    public static volatile boolean settingsVisible;

    public SettingsBinding binding;
    public KioskPolicy kiosk;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = getLayoutInflater().inflate(R.layout.activity_settings, null, false);
        // Vincula cada vista obligatoria del diseño; si falta alguna, se indica cuál
        SettingsBinding inflated = null;
        // missingId is set before each lookup, so when a lookup returns null it still holds that
        // view's ID; e.g. if btn_save is absent, the chain stops with missingId equal to
        // R.id.btn_save.
        int missingId = R.id.btn_clear_cache;
        Button clearCacheButton = root.findViewById(R.id.btn_clear_cache);
        if (clearCacheButton != null) {
            missingId = R.id.btn_exit_kiosk;
            Button exitKioskButton = root.findViewById(R.id.btn_exit_kiosk);
            if (exitKioskButton != null) {
                missingId = R.id.btn_restart;
                Button restartButton = root.findViewById(R.id.btn_restart);
                if (restartButton != null) {
                    missingId = R.id.btn_save;
                    Button saveButton = root.findViewById(R.id.btn_save);
                    if (saveButton != null) {
                        missingId = R.id.btn_update;
                        Button updateButton = root.findViewById(R.id.btn_update);
                        if (updateButton != null) {
                            missingId = R.id.info_text;
                            TextView infoView = root.findViewById(R.id.info_text);
                            if (infoView != null) {
                                missingId = R.id.input_api_base;
                                EditText apiBaseInput = root.findViewById(R.id.input_api_base);
                                if (apiBaseInput != null) {
                                    missingId = R.id.input_portal_url;
                                    EditText portalUrlInput = root.findViewById(R.id.input_portal_url);
                                    if (portalUrlInput != null) {
                                        // The cast requires the layout root to be a ScrollView;
                                        // any other root type fails here with ClassCastException.
                                        inflated = new SettingsBinding((ScrollView) root, clearCacheButton, exitKioskButton, restartButton,
                                                saveButton, updateButton, infoView, apiBaseInput, portalUrlInput);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The message names the first absent view by its resource name.
        if (inflated == null) {
            throw new NullPointerException(
                    "Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
        }
        binding = inflated;
        setContentView(root);

        // Created before the PIN check because buildInfoText, reached through setupUi, queries it.
        kiosk = new KioskPolicy(this);

        String candidate = getIntent().getStringExtra("pin");
        String expected = Prefs.sp.getString("tech_pin", "246810");

        // A null or wrong pin extra makes equals false, so the dialog is shown instead of the
        // settings.
        if (expected.equals(candidate)) {
            setupUi();
        } else {
            EditText pinInput = new EditText(this);
            pinInput.setHint(getString(R.string.settings_pin_hint));
            pinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            // Not cancelable, so back or an outside tap cannot dismiss it; only OK or Cancel
            // closes it, and the confirm listener receives the input field together with this
            // activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_pin_title)
                    .setView(pinInput)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new PinConfirmListener(pinInput, this))
                    .setNegativeButton(android.R.string.cancel, new PinCancelListener(this, 0))
                    .show();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Both flags make checkWatchdog return early while this screen is started, so the watchdog
        // does not bring MainActivity over it.
        settingsVisible = true;
        MainActivity.installPending = true;  // no expulsar a la vista mientras se configura
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Reset on every stop, so once the screen leaves view the watchdog can pull MainActivity
        // to the front again.
        settingsVisible = false;
        MainActivity.installPending = false;
    }

    public final void setupUi() {
        binding.portalUrlInput.setText(Prefs.sp.getString("portal_url", "https://play.signage.example"));

        String apiBase = Prefs.sp.getString("api_base", "https://api.signage.example");
        // Trailing slashes are removed only from what is displayed; e.g. a stored value 'abc//'
        // shows as 'abc'.
        binding.apiBaseInput.setText(kotlin.text.StringsKt.trimEnd(apiBase, '/'));

        binding.infoView.setText(buildInfoText());

        // Each button gets its own SettingsClickListener that differs only in the integer 0 to 4
        // passed with it.
        binding.restartButton.setOnClickListener(new SettingsClickListener(this, 0));
        binding.updateButton.setOnClickListener(new SettingsClickListener(this, 1));
        binding.clearCacheButton.setOnClickListener(new SettingsClickListener(this, 2));
        binding.saveButton.setOnClickListener(new SettingsClickListener(this, 3));
        binding.exitKioskButton.setOnClickListener(new SettingsClickListener(this, 4));
    }

    public final String buildInfoText() {
        // optInt and optLong give 0 for a missing key, so an empty stats object reports 0 files
        // and 0 MB.
        JSONObject stats = CacheManager.getStats();

        // The MB figure uses integer division by 1,048,576, so e.g. 5,767,168 bytes shows as 5 MB.
        StringBuilder info = new StringBuilder("Version:      " +
                Prefs.versionName(this) + " (" + Prefs.versionCode(this) + ")\n")
                .append("Pantalla:     ".concat(Prefs.sp.getString("device_id", "sin asignar"))).append('\n')
                .append("Codigo alta:  ".concat(Prefs.sp.getString("pairing_code", "-"))).append('\n')
                .append("Equipo:       ".concat(Prefs.deviceName(this))).append('\n')
                .append("Modo kiosco:  " + kiosk.getKioskMode() + " (propietario: " + kiosk.isDeviceOwner() + ")").append('\n')
                .append("Lanzador:     ".concat(kiosk.isDefaultLauncher() ? "si" : "no")).append('\n')
                .append("Cache:        " + stats.optInt("files") + " ficheros / " + (stats.optLong("bytes") / (1024 * 1024)) + " MB").append('\n')
                .append("Emisiones:    " + PlayRecorder.INSTANCE.countAll() + " (pendientes: " + PlayRecorder.INSTANCE.countUnuploaded() + ")").append('\n')
                .append("Desfase reloj: " + Prefs.sp.getLong("server_time_offset", 0L) + " ms\n\n");

        info.append(AppLog.tail(2500));
        return info.toString();
    }

    public final void restartApp() {
        Intent relaunch = new Intent(this, MainActivity.class);
        relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        relaunch.putExtra("reason", "ajustes");
        // The alarm is set before the process exits, so a relaunch is still arranged if the direct
        // startActivity does not bring the app back.
        AlarmScheduler.schedule(this, 1500L);
        startActivity(relaunch);
        // finishAffinity closes this task's activities; exit(0) then ends the whole process, so
        // nothing after it runs.
        finishAffinity();
        Runtime.getRuntime().exit(0);
    }
}
