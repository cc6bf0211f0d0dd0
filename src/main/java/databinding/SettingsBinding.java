/*
 * Holds the settings screen's views, set once by the constructor and never reassigned.
 */
package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/** Vistas del diseño activity_settings; los botones van en el orden de sus ids. */
public final class SettingsBinding {
    public final ScrollView root;
    public final Button clearCacheButton;
    public final Button exitKioskButton;
    public final Button restartButton;
    public final Button saveButton;
    public final Button updateButton;
    public final TextView infoView;
    public final EditText apiBaseInput;
    public final EditText portalUrlInput;

    /**
     * Arguments are positional and several share a type (five Buttons, two EditTexts), so passing
     * two of them in the wrong order still compiles but wires the wrong view.
     */
    public SettingsBinding(ScrollView root, Button clearCacheButton, Button exitKioskButton, Button restartButton,
            Button saveButton, Button updateButton, TextView infoView, EditText apiBaseInput, EditText portalUrlInput) {
        this.root = root;
        this.clearCacheButton = clearCacheButton;
        this.exitKioskButton = exitKioskButton;
        this.restartButton = restartButton;
        this.saveButton = saveButton;
        this.updateButton = updateButton;
        this.infoView = infoView;
        this.apiBaseInput = apiBaseInput;
        this.portalUrlInput = portalUrlInput;
    }
}
