/*
 * Sorts package entries by APK, dex and library sizes added together, largest first.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class CombinedSizeComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public CombinedSizeComparator(Link2SD ma) {
        activity = ma;
    }

    /**
     * A larger sum returns -1, so 5+2+1=8 against 6 gives -1 and that entry sorts earlier. Equal
     * sums give 0. A null entry throws inside the try and also gives 0.
     */
    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            long l_comb_size = left.apkSize + left.dexSize + left.libSize;
            long r_comb_size = right.apkSize + right.dexSize + right.libSize;

            if (l_comb_size > r_comb_size) {
                cmp = -1;
            } else if (l_comb_size != r_comb_size) {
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
