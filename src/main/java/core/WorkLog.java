package core;

import androidx.work.Logger;

// Stand-in: el registro de WorkManager.
public final class WorkLog {
    private WorkLog() {
    }

    public static Logger get() {
        return Logger.get();
    }
}
