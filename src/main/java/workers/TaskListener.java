package workers;

import app.kiosk.policy.PolicyInfo;

// Recibe el fin de un trabajo y si hay que reprogramarlo.
public interface TaskListener {
    void onExecuted(PolicyInfo id, boolean needsReschedule);
}
