package compat;

// Stand-in: recibe el aviso de un cambio (KioskBroadcastReceiver tipo 1).
public interface ChangeWatcher {
    void onChange();
}
