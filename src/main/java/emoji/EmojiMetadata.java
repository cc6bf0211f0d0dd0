/*
 * Reads one emoji entry from a binary metadata buffer held by MetadataRepo, addressed by its index
 * in the root's list. getTable points a per-thread MetadataItem at that entry, and the codepoint
 * and id readers decode fields through it by following relative offsets stored in the buffer.
 */
package emoji;

import app.kiosk.policy.MetadataRepo;

import app.ui.views.MetadataItem;

import support.BufferTable;

import java.nio.ByteBuffer;

public final class EmojiMetadata {
    /**
     * One reusable item per thread: every getTable call on a thread, for any entry, repositions
     * this same object, so a returned item is valid only until the next call.
     */
    public static final ThreadLocal<MetadataItem> bufferCache = new ThreadLocal<>();
    public final MetadataRepo repo;
    public volatile int hasGlyph = 0;
    public final int index;

    public EmojiMetadata(MetadataRepo repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /**
     * offset(16) is 0 when the entry lacks the codepoint field; otherwise the field holds a
     * relative offset to a vector whose first int is its length, so element i sits 4 + 4*i bytes
     * past the vector start.
     */
    public final int getCodepointAt(int i) {
        MetadataItem table = getTable();
        int offset = table.offset(16);
        return offset != 0
                ? table.buffer.getInt((i * 4) + table.buffer.getInt(offset + table.position) + offset + table.position + 4)
                : 0;
    }

    /**
     * Reads that vector's length word: for example, an entry with two codepoints returns 2, and an
     * entry without the field returns 0.
     */
    public final int getCodepointCount() {
        MetadataItem table = getTable();
        int offset = table.offset(16);
        return offset != 0
                ? table.buffer.getInt(table.buffer.getInt(offset + table.position) + offset + table.position)
                : 0;
    }

    // Points this thread's cached table at the entry for this index in the metadata list.
    public final MetadataItem getTable() {
        ThreadLocal<MetadataItem> threadLocal = bufferCache;
        MetadataItem table = threadLocal.get();
        if (table == null) {
            table = new MetadataItem();
            threadLocal.set(table);
        }
        BufferTable bufferTable = this.repo.root;
        int offset = bufferTable.offset(6);
        // Without the list field, the cached item is returned as the last call on this thread left
        // it.
        if (offset != 0) {
            int listField = offset + bufferTable.position;
            // Follows the relative offset to the list vector and skips its length int, then reads
            // the relative offset stored in slot index to reach the entry's table.
            int vectorStart = bufferTable.buffer.getInt(listField) + listField + 4;
            int elementSlot = this.index * 4 + vectorStart;
            int tablePosition = bufferTable.buffer.getInt(elementSlot) + elementSlot;
            ByteBuffer byteBuffer = bufferTable.buffer;
            table.buffer = byteBuffer;
            short vtableSize;
            if (byteBuffer != null) {
                table.position = tablePosition;
                // Subtracting the int stored at the table start gives its vtable, whose first
                // short is the vtable size.
                int vtableStart = table.vtableStart = tablePosition - byteBuffer.getInt(tablePosition);
                vtableSize = table.buffer.getShort(vtableStart);
            } else {
                vtableSize = 0;
                table.position = 0;
                table.vtableStart = 0;
            }
            table.vtableSize = vtableSize;
        }
        return table;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append(", id:");
        MetadataItem table = getTable();
        int offset = table.offset(4);
        sb.append(Integer.toHexString(offset != 0 ? table.buffer.getInt(offset + table.position) : 0));
        sb.append(", codepoints:");
        int codepointCount = getCodepointCount();
        for (int i = 0; i < codepointCount; i++) {
            sb.append(Integer.toHexString(getCodepointAt(i)));
            sb.append(" ");
        }
        return sb.toString();
    }
}
