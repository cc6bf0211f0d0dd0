package extras;

import runtime.KotlinChecks;

// Extras que parten de una copia de los extras iniciales.
public final class CopiedExtras extends Extras {
   public CopiedExtras(Extras initialExtras) {
      KotlinChecks.checkNotNullParameter(initialExtras, "initialExtras");
      // Entries are copied once. Later changes to initialExtras don't appear here, but the values
      // themselves are shared.
      this.map.putAll(initialExtras.map);
   }
}
