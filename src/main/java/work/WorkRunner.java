package work;

import androidx.work.ListenableWorker;
import androidx.work.impl.utils.futures.SettableFuture;

// Ejecuta un trabajo; resultFuture recibe su resultado.
public final class WorkRunner {
    public final SettableFuture<ListenableWorker.Result> resultFuture = SettableFuture.create();
}
