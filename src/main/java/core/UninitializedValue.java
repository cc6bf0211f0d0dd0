package core;

// Marca de un valor perezoso que aun no se ha calculado.
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
