package compat;

// Recibe el aviso de un cambio (KioskBroadcastReceiver tipo 1).
public interface ChangeWatcher {
    void onChange();
}
