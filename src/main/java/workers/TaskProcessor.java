package workers;

import androidx.work.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// El procesador de trabajos; guarda el ejecutor en curso de cada trabajo y los oyentes
// a los que se avisa cuando uno termina (EmojiTask de tipo 1).
public final class TaskProcessor {
    public static final String TAG = Logger.tagWithPrefix("Processor");
    public final Object lock = new Object();
    public final ArrayList<TaskListener> listeners = new ArrayList<>();
    private final Map<String, TaskRunner> runners = new HashMap<>();

    public TaskRunner findRunner(String workSpecId) {
        return runners.get(workSpecId);
    }

    public TaskRunner removeRunner(String workSpecId) {
        return runners.remove(workSpecId);
    }
}
