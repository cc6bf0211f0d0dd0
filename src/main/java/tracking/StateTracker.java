package tracking;

// Guarda el estado actual que se reparte a sus oyentes (MultiTaskRunnable tipo 5).
public final class StateTracker {
    public volatile Object currentState;
}
