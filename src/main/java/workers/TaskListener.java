package workers;

import app.kiosk.policy.WorkId;

// Recibe el fin de un trabajo y si hay que reprogramarlo.
public interface TaskListener {
    void onExecuted(WorkId id, boolean needsReschedule);
}
