package monitor;

// Acciones de recuperacion de la pantalla.
public enum ActionType {
    RELOAD,
    RESTART_ACTIVITY
}
