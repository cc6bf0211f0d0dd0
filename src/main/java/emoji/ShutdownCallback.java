package emoji;

import app.kiosk.policy.PolicyState;
import app.kiosk.policy.WatchdogLauncher;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Forwards the result, then shuts the executor down in finally, even if the delegate throws; that
 * exception still propagates.
 */
public final class ShutdownCallback extends WatchdogLauncher {
    public final WatchdogLauncher delegate;
    public final ThreadPoolExecutor executor;

    public ShutdownCallback(WatchdogLauncher watchdogLauncher, ThreadPoolExecutor threadPoolExecutor) {
        this.delegate = watchdogLauncher;
        this.executor = threadPoolExecutor;
    }

    @Override
    public void onSuccess(PolicyState metadata) {
        try {
            this.delegate.onSuccess(metadata);
        } finally {
            this.executor.shutdown();
        }
    }

    @Override
    public void onFailure(Throwable th) {
        try {
            this.delegate.onFailure(th);
        } finally {
            this.executor.shutdown();
        }
    }
}
