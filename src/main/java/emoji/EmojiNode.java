package emoji;

import android.util.SparseArray;

// Nodo del trie de secuencias de emoji, indexado por punto de codigo.
public final class EmojiNode {
    /** Hijos por punto de codigo; null en una hoja. */
    public SparseArray<EmojiNode> children;
    /** El emoji que termina en este nodo, o null si ninguno termina aqui. */
    public EmojiMetadata metadata;
}
