package workers;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

// Un trabajador por arrancar y el futuro de su ejecucion.
public final class WorkTask {
    public final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
    public final ListenableWorker worker;

    public WorkTask(ListenableWorker worker) {
        this.worker = worker;
    }
}
