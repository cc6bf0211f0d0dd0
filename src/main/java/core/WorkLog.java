package core;

import androidx.work.Logger;

// El registro de WorkManager.
public final class WorkLog {
    private WorkLog() {
    }

    public static Logger get() {
        return Logger.get();
    }
}
