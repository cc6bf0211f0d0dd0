package app.kiosk.policy;

// Identifica el trabajo terminado que se comunica a los oyentes del procesador.
public final class PolicyInfo {
    public final String id;

    public PolicyInfo(String id) {
        this.id = id;
    }
}
