package app.kiosk.policy;

import androidx.work.impl.model.WorkSpec;

// Recibe el resultado de una carga de metadatos de emoji (exito o fallo).
public abstract class WatchdogLauncher {
    public abstract void onSuccess(PolicyState metadata);

    public abstract void onFailure(Throwable th);

    /** El identificador del trabajo de una WorkSpec. */
    public static PolicyInfo infoOf(WorkSpec spec) {
        return new PolicyInfo(spec.id);
    }
}
