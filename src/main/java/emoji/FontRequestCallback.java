/*
 * Completes a metadata load for a LoaderState. On success it stores the repository and builds the
 * KioskPolicy from it before notifying the settings, so compat is already set when onLoadSucceeded
 * runs; failures are only forwarded.
 */
package emoji;

import app.kiosk.policy.MetadataRepo;
import app.kiosk.policy.MetadataLoadCallback;

import app.kiosk.policy.KioskPolicy;

import providers.EmojiHelper;

public final class FontRequestCallback extends MetadataLoadCallback {
    public final LoaderState delegate;

    public FontRequestCallback(LoaderState loaderState) {
        this.delegate = loaderState;
    }

    @Override
    public void onSuccess(MetadataRepo metadata) {
        this.delegate.metadata = metadata;
        this.delegate.compat = new KioskPolicy(this.delegate.metadata, new EmojiHelper(4), this.delegate.settings.checker);
        this.delegate.settings.onLoadSucceeded();
    }

    @Override
    public void onFailure(Throwable th) {
        this.delegate.settings.onLoadFailed(th);
    }
}
