package unnamed;

import java.util.Map;

/**
 * Adapter that lets MapCollections work on IndexedArrayMap's storage.
 */
class ArrayMapCollections extends MapCollections {

	final IndexedArrayMap map;

	ArrayMapCollections(IndexedArrayMap paramArrayMap)
	{
		this.map = paramArrayMap;
	}

	@Override
	protected int getSize() {
		return this.map.count;
	}

	@Override
	protected int indexOfKey(Object paramObject) {
		// A null key has no hash code, so it has its own lookup.
		if (paramObject == null)
			return this.map.indexOfNullKey();
		return this.map.indexOfKey(paramObject, paramObject.hashCode());
	}

	// Keys and values are stored interleaved in one array
	@Override
	protected Object getEntry(int paramInt1, int paramInt2) {
		// Entry i keeps its key at 2i and its value at 2i+1. The value of entry 3 is at slot 7.
		return this.map.keyValues[((paramInt1 << 1) + paramInt2)];
	}

	@Override
	protected Object setValueAt(int paramInt, Object paramObject) {
		return this.map.setValueAt(paramInt, paramObject);
	}

	@Override
	protected void removeAt(int paramInt) {
		this.map.removeAt(paramInt);
	}

	@Override
	protected void putEntry(Object paramObject1, Object paramObject2) {
		this.map.put(paramObject1, paramObject2);
	}

	@Override
	protected int indexOfValue(Object paramObject) {
		return this.map.indexOfValue(paramObject);
	}

	@Override
	protected Map getMap() {
		return this.map;
	}

	@Override
	protected void clearMap() {
		this.map.clear();
	}
}
