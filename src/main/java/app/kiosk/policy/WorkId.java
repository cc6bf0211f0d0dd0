package app.kiosk.policy;

import androidx.work.impl.model.WorkSpec;

// Identifica el trabajo terminado que se comunica a los oyentes del procesador.
public final class WorkId {
    public final String id;

    public WorkId(String id) {
        this.id = id;
    }

    /** El identificador del trabajo de una WorkSpec. */
    public static WorkId of(WorkSpec spec) {
        return new WorkId(spec.id);
    }
}
