/*
 * Forwards a load result to a delegate callback and then shuts down the executor. The finally
 * blocks shut it down even when the delegate throws, and that exception still propagates to the
 * caller.
 */
package emoji;

import app.kiosk.policy.MetadataRepo;
import app.kiosk.policy.MetadataLoadCallback;

import java.util.concurrent.ThreadPoolExecutor;

public final class ShutdownCallback extends MetadataLoadCallback {
    public final MetadataLoadCallback delegate;
    public final ThreadPoolExecutor executor;

    public ShutdownCallback(MetadataLoadCallback callback, ThreadPoolExecutor threadPoolExecutor) {
        this.delegate = callback;
        this.executor = threadPoolExecutor;
    }

    @Override
    public void onSuccess(MetadataRepo metadata) {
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
