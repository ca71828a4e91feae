/*
 * Comparator that sorts package entries by native library size, largest first.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class LibSizeComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public LibSizeComparator(Link2SD ma) {
        activity = ma;
    }

    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            long l_app_size_lib = left.libSize;
            long r_app_size_lib = right.libSize;

            // Sizes 4 and 4 give 0, and 9 against 4 gives -1, which puts 9 first. Comparing the
            // values, rather than subtracting them, keeps the result within -1..1. A null entry
            // throws inside the try and counts as equal.
            if (l_app_size_lib > r_app_size_lib) {
                cmp = -1;
            } else if (l_app_size_lib != r_app_size_lib) {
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
