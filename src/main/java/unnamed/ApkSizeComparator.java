/*
 * Comparator that sorts package entries by APK size, largest first.
 */
package unnamed;

import com.norsavo.Link2SD.Link2SD;

import java.util.Comparator;

public class ApkSizeComparator implements Comparator {
    /** The main activity */
    final Link2SD activity;

    public ApkSizeComparator(Link2SD ma) {
        activity = ma;
    }

    public int compareEntries(PackageEntry left, PackageEntry right) {
        int cmp = 0;
        try {
            long l_app_apk = left.apkSize;
            long r_app_apk = right.apkSize;

            // Sizes 300 and 200 give -1, which puts 300 first. Comparing the values, rather than
            // subtracting them, keeps the result within -1..1 for any long sizes. A null entry
            // throws inside the try, and the pair then counts as equal.
            if (l_app_apk > r_app_apk) {
                cmp = -1;
            } else if (l_app_apk != r_app_apk) {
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
