package providers;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

// Ayudante base de la carga de emoji (firmas del proveedor de fuentes, deteccion de
// texto precalculado, fabrica de spans). Las subclases lo especializan por version de API.
public class EmojiHelper {
    public final int kind;

    public EmojiHelper(int kind) {
        this.kind = kind;
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    /** Antes de API 28 no hay texto precalculado. */
    public boolean isPrecomputed(CharSequence text) {
        return false;
    }
}
