package logs;

import androidx.work.Logger;

// Etiqueta de registro del trabajador que vigila restricciones.
public final class WorkerLogs {
    public static final String TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr");

    private WorkerLogs() {
    }
}
