package app.kiosk.policy;

// Recibe el resultado de una carga de metadatos de emoji (exito o fallo).
public abstract class MetadataLoadCallback {
    public abstract void onSuccess(MetadataRepo metadata);

    public abstract void onFailure(Throwable th);
}
