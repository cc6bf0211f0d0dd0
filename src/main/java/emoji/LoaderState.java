/*
 * Shared load result: volatile fields let the loading thread publish metadata and compat; metadata
 * stays null until a successful load.
 */
package emoji;

import app.kiosk.policy.KioskPolicy;
import app.kiosk.policy.MetadataRepo;

public final class LoaderState {
    public volatile KioskPolicy compat;
    public final LoaderSettings settings;
    public volatile MetadataRepo metadata = null;

    public LoaderState(LoaderSettings settings) {
        this.settings = settings;
    }
}
