package listeners;

// Recibe el estado nuevo de un StateTracker.
public interface StateListener {
    void onStateChanged(Object state);
}
