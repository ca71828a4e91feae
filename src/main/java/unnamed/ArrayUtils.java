package unnamed;

class ArrayUtils {

    static final int[] EMPTY_INTS = new int[0];
    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];
    
    public static int idealIntArraySize(int paramInt)
    {
    	// Works through the byte size. 10 ints need 40 bytes, which round to 52, giving 13 ints.
    	return idealByteArraySize(paramInt * 4) / 4;
    }
    
    /**
     * Searches the first paramInt1 elements, which must be in ascending order.
     */
    static int binarySearch(int[] paramArrayOfInt, int paramInt1, int paramInt2)
    {
      int i = 0;
      int j = paramInt1 - 1;
      while (i <= j)
      {
        // Parsed as (i + j) >>> 1. The unsigned shift keeps a sum that overflows positive.
        int k = i + j >>> 1;
        int m = paramArrayOfInt[k];
        if (m < paramInt2)
        {
          i = k + 1;
        }
        else
        {
          if (m <= paramInt2)
            return k;
          j = k - 1;
        }
      }
      // When the key is not found this returns the complement of the insertion point. Insertion at
      // 2 gives -3.
      return i ^ 0xFFFFFFFF;
    }

    public static boolean equal(Object paramObject1, Object paramObject2)
    {
      return paramObject1 == paramObject2 || (paramObject1 != null && paramObject1.equals(paramObject2));
    }

	/**
	 * Rounds up to 2^k - 12 for k from 4 to 31, so 10 becomes 20 and 21 becomes 52. Larger values
	 * come back unchanged.
	 */
	public static int idealByteArraySize(int paramInt) {
		for (int i = 4; ; i++) {
			if (i >= 32)
				return paramInt;
			if (paramInt > -12 + (1 << i))
				continue;
			paramInt = -12 + (1 << i);
			break;
		}
		return paramInt;
	}
}
