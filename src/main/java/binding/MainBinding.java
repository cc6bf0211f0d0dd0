package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calredex.kiosk.R;

/**
 * The view binding of activity_main, with the views
 * that MainActivity and its callbacks use.
 */
public final class MainBinding {
    public final FrameLayout root;
    public final WebView webView;
    public final TextView errorOverlay;
    public final TextView statusMessage;
    public final ProgressBar progress;
    public final TextView statusText;
    public final TextView codeText;
    public final TextView pairingMessage;
    public final ImageView qrImage;
    public final LinearLayout pairingPanel;
    public final View cover;

    private MainBinding(FrameLayout root) {
        this.root = root;
        this.webView = root.findViewById(R.id.web_view);
        this.errorOverlay = root.findViewById(R.id.error_overlay);
        this.statusMessage = root.findViewById(R.id.status_message);
        this.progress = root.findViewById(R.id.progress);
        this.statusText = root.findViewById(R.id.status_text);
        this.codeText = root.findViewById(R.id.code_text);
        this.pairingMessage = root.findViewById(R.id.pairing_message);
        this.qrImage = root.findViewById(R.id.qr_image);
        this.pairingPanel = root.findViewById(R.id.pairing_panel);
        this.cover = root.findViewById(R.id.cover);
    }

    public static MainBinding inflate(LayoutInflater inflater) {
        return new MainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
