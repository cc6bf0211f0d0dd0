package extras;

import java.util.LinkedHashMap;
import java.util.Map;

// Extras: un mapa de valores adicionales.
public abstract class Extras {
    public final Map<Object, Object> map = new LinkedHashMap<>();
}
