package emoji;

// Stand-in: recibe el aviso de que la carga de emoji termino con exito.
public interface ForegroundCallback {
    void onInitialized();
}
