package unnamed;

class ArrayUtils {

    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];
    
    public static int idealIntArraySize(int need)
    {
    	// Works through the byte size. 10 ints need 40 bytes, which round to 52, giving 13 ints.
    	return idealByteArraySize(need * 4) / 4;
    }
    
    /**
     * Searches the first size elements, which must be in ascending order.
     */
    static int binarySearch(int[] array, int size, int value)
    {
      int lo = 0;
      int hi = size - 1;
      while (lo <= hi)
      {
        // Parsed as (lo + hi) >>> 1. The unsigned shift keeps a sum that overflows positive.
        int mid = lo + hi >>> 1;
        int midVal = array[mid];
        if (midVal < value)
        {
          lo = mid + 1;
        }
        else
        {
          if (midVal <= value)
            return mid;
          hi = mid - 1;
        }
      }
      // When the key is not found this returns the complement of the insertion point. Insertion at
      // 2 gives -3.
      return lo ^ 0xFFFFFFFF;
    }

    public static boolean equal(Object a, Object b)
    {
      return a == b || (a != null && a.equals(b));
    }

	/**
	 * Rounds up to 2^k - 12 for k from 4 to 31, so 10 becomes 20 and 21 becomes 52. Larger values
	 * come back unchanged.
	 */
	public static int idealByteArraySize(int need) {
		for (int i = 4; ; i++) {
			if (i >= 32)
				return need;
			if (need > -12 + (1 << i))
				continue;
			need = -12 + (1 << i);
			break;
		}
		return need;
	}
}
