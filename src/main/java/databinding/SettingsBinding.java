package databinding;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Vistas del diseño activity_settings. Los botones van en el orden de sus ids:
 * button0 vaciar cache, button1 salir del modo kiosco, button2 reiniciar,
 * button3 guardar, button4 buscar actualizacion.
 */
public final class SettingsBinding {
    public final ScrollView root;
    public final Button button0;
    public final Button button1;
    public final Button button2;
    public final Button button3;
    public final Button button4;
    public final TextView infoView;
    public final EditText apiBaseInput;
    public final EditText portalUrlInput;

    public SettingsBinding(ScrollView root, Button button0, Button button1, Button button2, Button button3,
            Button button4, TextView infoView, EditText apiBaseInput, EditText portalUrlInput) {
        this.root = root;
        this.button0 = button0;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.infoView = infoView;
        this.apiBaseInput = apiBaseInput;
        this.portalUrlInput = portalUrlInput;
    }
}
