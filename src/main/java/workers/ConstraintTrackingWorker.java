package workers;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

// Trabajador que solo delega en otro mientras se cumplen sus restricciones. Guarda lo
// que MultiTaskRunnable tipo 7 consulta; la subclase arranca el trabajo interno.
public abstract class ConstraintTrackingWorker extends ListenableWorker {
    public final Object lock = new Object();
    public volatile boolean constraintsUnmet;
    public final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();

    public ConstraintTrackingWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
