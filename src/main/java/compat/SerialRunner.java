package compat;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

// Ejecuta en serie las tareas en cola; cada tarea, al terminar, pide la siguiente.
public final class SerialRunner {
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor executor;
    public Runnable active;

    public SerialRunner(Executor executor) {
        this.executor = executor;
    }

    /** Pasa la siguiente tarea de la cola, si la hay, al ejecutor. */
    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
