package app.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts files by lastModified ascending. Cache hits refresh that time, so the least recently
 * served file comes first.
 */
public final class OldestFirstComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ((File) obj).lastModified() == ((File) obj2).lastModified() ? 0 : Long.valueOf(((File) obj).lastModified()).compareTo(Long.valueOf(((File) obj2).lastModified()));
    }
}
