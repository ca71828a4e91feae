/*
 * Sorts package entries by cache size plus external cache size, largest first.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class CacheSizeComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public CacheSizeComparator(Link2SD ma) {
        activity = ma;
    }

    /**
     * A larger sum gives -1, so bigger entries come first: 300+100 against 200+0 yields -1, and
     * equal sums yield 0. A null entry throws inside the try and also yields 0, so it counts as
     * equal.
     */
    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            long l_app_cache_ext = left.cacheSize + left.externalCacheSize;
            long r_app_cache_ext = right.cacheSize + right.externalCacheSize;

            if (l_app_cache_ext > r_app_cache_ext) {
                cmp = -1;
            } else if (l_app_cache_ext != r_app_cache_ext) {
                cmp = 1;
            }
        } catch (Exception e) {
        }
        return cmp;
    }

    public int compare(Object c1, Object c2) {
        return compareEntries((PackageEntry) c1, (PackageEntry) c2);
    }
}
