package emoji;

// Recibe el aviso de que la carga de emoji termino con exito.
public interface InitCallback {
    void onInitialized();
}
