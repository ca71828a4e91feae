/*
 * Sorts package entries by display name using the default locale's Collator, so names compare by
 * language rules rather than raw character codes.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.text.Collator;
import java.util.Comparator;

public class NameComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    /**
     * Kept in a field so one collator serves every comparison made by this comparator.
     */
    private final Collator collator;

    public NameComparator(Link2SD ma) {
        activity = ma;
        collator = Collator.getInstance();
    }

    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            // A null entry or a null display name throws here and leaves 0, so such entries
            // compare as equal.
            cmp = collator.compare(left.displayName, right.displayName);
        } catch (Exception e) {
        }
        return cmp;
    }

    public int compare(Object c1, Object c2) {
        return compareEntries((PackageEntry) c1, (PackageEntry) c2);
    }
}
