package tracking;

import android.content.Intent;

// Sigue un estado a partir de difusiones (KioskBroadcastReceiver tipo 2).
public interface BroadcastTracker {
    void onBroadcast(Intent intent);
}
