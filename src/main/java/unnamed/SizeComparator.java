/*
 * Orders PackageEntry objects by internal plus external cache size, largest first, for the list in
 * showDetails.
 */
package unnamed;

import java.util.Comparator;

class SizeComparator implements Comparator {
	
	final AppCacheManager owner;
	
	SizeComparator(AppCacheManager owner) {
		this.owner = owner;
	}
	
	public int compareSize(PackageEntry pe1, PackageEntry pe2) {
		long left = pe1.cacheSize + pe1.externalCacheSize;
		long right = pe2.cacheSize + pe2.externalCacheSize;
		// The order is reversed: sizes 10 and 30 give 1, so the larger entry sorts first, and
		// equal sums give 0.
		return left < right ? 1 : (left == right ? 0 : -1);
	}

	@Override
	public int compare(Object first, Object second) {
		return compareSize((PackageEntry) first, (PackageEntry) second);
	}

}
