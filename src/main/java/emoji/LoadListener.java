/*
 * Single callback that starts a metadata load and reports its outcome to the given callback.
 */
package emoji;

import app.kiosk.policy.MetadataLoadCallback;

public interface LoadListener {
    void onLoaded(MetadataLoadCallback loader);
}
