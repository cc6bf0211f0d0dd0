/*
 * Walks a tree of EmojiNode children one codepoint at a time to find emoji sequences. consume
 * returns 1 when no sequence is in progress, 2 while one continues, and 3 when one has just ended
 * on a node with metadata, which is left in pendingNode. state 1 means idle and 2 means inside a
 * sequence.
 */
package emoji;

import android.util.SparseArray;

import support.BufferTable;

public final class EmojiSequenceMatcher {
    public int lastCodepoint;
    public final EmojiNode rootNode;
    public int state = 1;
    public EmojiNode currentNode = null;
    public int matchCount = 0;
    public EmojiNode pendingNode = null;

    public EmojiSequenceMatcher(EmojiNode node) {
        this.rootNode = node;
        this.currentNode = this.rootNode;
    }

    public final void reset() {
        this.state = 1;
        this.currentNode = this.rootNode;
        this.matchCount = 0;
    }

    public final int consume(int codepoint) {
        EmojiNode child;
        SparseArray<EmojiNode> sparseArray = this.currentNode.children;
        if (sparseArray == null) {
            child = null;
        } else {
            child = sparseArray.get(codepoint);
        }
        int result = 1;
        if (this.state != 2) {
            if (child == null) {
                reset();
            } else {
                this.state = 2;
                this.currentNode = child;
                this.matchCount = 1;
                result = 2;
            }
        } else if (child != null) {
            this.currentNode = child;
            this.matchCount++;
            result = 2;
        } else if (codepoint == 65038) {
            reset();
        } else if (codepoint != 65039) {
            EmojiNode node = this.currentNode;
            // A sequence of two or more nodes ending at metadata always matches; a single node
            // matches only if hasEmojiPresentation holds. The codepoint that ended the match is
            // not tried against the root here.
            if (node.metadata != null) {
                if (this.matchCount == 1) {
                    if (hasEmojiPresentation()) {
                        this.pendingNode = this.currentNode;
                        reset();
                        result = 3;
                    } else {
                        reset();
                    }
                } else {
                    this.pendingNode = node;
                    reset();
                    result = 3;
                }
            } else {
                reset();
            }
        } else {
            result = 2;
        }
        this.lastCodepoint = codepoint;
        return result;
    }

    /**
     * lastCodepoint still holds the codepoint before the current one, because consume updates it
     * only at its end. The result is true when the entry's byte field 6 is non-zero or that
     * previous codepoint was 65039.
     */
    public final boolean hasEmojiPresentation() {
        BufferTable table = this.currentNode.metadata.getTable();
        int offset = table.offset(6);
        if ((offset == 0 || table.buffer.get(offset + table.position) == 0) && this.lastCodepoint != 65039) {
            return false;
        }
        return true;
    }
}
