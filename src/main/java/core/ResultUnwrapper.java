package core;

import java.io.Serializable;

public abstract class ResultUnwrapper implements Serializable {

    // Devuelve la excepcion de un resultado fallido, o null si no lo es.
    public static final Throwable exceptionOrNull(Object obj) {
        // Any value that is not a Failure, including null, yields null.
        return obj instanceof Failure ? ((Failure) obj).exception : null;
    }
}
