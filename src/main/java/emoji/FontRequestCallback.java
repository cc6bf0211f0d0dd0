package emoji;

import app.kiosk.policy.PolicyState;
import app.kiosk.policy.WatchdogLauncher;

import app.kiosk.policy.KioskPolicy;

import providers.ApiClientProvider;

public final class FontRequestCallback extends WatchdogLauncher {
    public final LoaderState delegate;

    public FontRequestCallback(LoaderState loaderState) {
        this.delegate = loaderState;
    }

    @Override
    public void onSuccess(PolicyState metadata) {
        // Must be stored first: the policy is built from delegate.metadata.
        this.delegate.metadata = metadata;
        this.delegate.compat = new KioskPolicy(this.delegate.metadata, new ApiClientProvider(4), this.delegate.settings.checker);
        // Settings are notified only after both metadata and compat are set.
        this.delegate.settings.onLoadSucceeded();
    }

    @Override
    public void onFailure(Throwable th) {
        this.delegate.settings.onLoadFailed(th);
    }
}
