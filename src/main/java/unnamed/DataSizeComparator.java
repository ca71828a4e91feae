/*
 * Comparator that sorts package entries by internal plus external data size, largest first.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class DataSizeComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public DataSizeComparator(Link2SD ma) {
        activity = ma;
    }

    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            // Sizes 10 + 5 = 15 against 12 + 0 = 12 give -1, so the first entry sorts ahead.
            long l_app_size = left.dataSize + left.externalDataSize;
            long r_app_size = right.dataSize + right.externalDataSize;

            if (l_app_size > r_app_size) {
                cmp = -1;
            } else if (l_app_size != r_app_size) {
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
