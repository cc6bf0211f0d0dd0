package emoji;

import app.kiosk.policy.WatchdogLauncher;

public interface LoadListener {
    /**
     * Receives the callback that must be told of the load's success or failure.
     */
    void onLoaded(WatchdogLauncher loader);
}
