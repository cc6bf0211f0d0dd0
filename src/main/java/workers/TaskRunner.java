package workers;

import androidx.work.impl.model.WorkSpec;

// Ejecuta un trabajo descrito por su WorkSpec.
public final class TaskRunner {
    public final WorkSpec spec;

    public TaskRunner(WorkSpec spec) {
        this.spec = spec;
    }
}
