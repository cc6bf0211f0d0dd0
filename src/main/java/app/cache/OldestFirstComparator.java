/*
 * Orders files by lastModified ascending, so trimToLimit deletes the least recently touched first;
 * equal times compare as 0.
 */
package app.cache;

import java.io.File;
import java.util.Comparator;

public final class OldestFirstComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ((File) first).lastModified() == ((File) second).lastModified() ? 0 : Long.valueOf(((File) first).lastModified()).compareTo(Long.valueOf(((File) second).lastModified()));
    }
}
