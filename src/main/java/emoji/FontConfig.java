package emoji;

// Configuracion de la fuente de emoji descargable; loader lee sus metadatos.
public final class FontConfig {
    public final LoadListener loader;

    public FontConfig(LoadListener loader) {
        this.loader = loader;
    }
}
