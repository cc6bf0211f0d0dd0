package logs;

import androidx.work.Logger;

// Stand-in: etiqueta de registro del trabajador que vigila restricciones.
public final class WorkerLogs {
    public static final String TAG = Logger.tagWithPrefix("ConstraintTrkngWrkr");

    private WorkerLogs() {
    }
}
