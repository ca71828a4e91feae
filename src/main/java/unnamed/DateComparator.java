/*
 * Comparator that sorts package entries newest first, ordering them by lastModified.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class DateComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public DateComparator(Link2SD ma) {
        activity = ma;
    }

    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            // Times (200, 100) give -1, so the entry at 200 comes first; (100, 200) gives 1, and
            // equal times give 0.
            if (right.lastModified > left.lastModified) {
                cmp = 1;
            } else if (right.lastModified < left.lastModified) {
                cmp = -1;
            }
        } catch (Exception e) {
        }
        return cmp;
    }

    public int compare(Object c1, Object c2) {
        return compareEntries((PackageEntry) c1, (PackageEntry) c2);
    }

}
