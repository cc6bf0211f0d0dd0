package scheduling;

import work.WorkToken;

// Para trabajos a traves de su lanzador (MultiTaskRunnable tipo 4).
public final class WorkStopper {
    public final Launcher launcher;

    public WorkStopper(Launcher launcher) {
        this.launcher = launcher;
    }

    public interface Launcher {
        void stopWork(WorkToken token, int reason);
    }
}
