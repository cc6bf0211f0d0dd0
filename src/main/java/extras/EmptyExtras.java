package extras;

// Extras vacíos compartidos.
public final class EmptyExtras extends Extras {
    /**
     * Single shared instance. Anything put into its map would be seen by every user.
     */
    public static final EmptyExtras EMPTY = new EmptyExtras();
}
