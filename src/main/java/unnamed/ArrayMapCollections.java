/*
 * Adapts IndexedArrayMap to the MapCollections callbacks, so the key, value and entry views read
 * and change the map's own storage. Each callback forwards to a field or method of the wrapped
 * map.
 */
package unnamed;

import java.util.Map;

class ArrayMapCollections extends MapCollections {

	final IndexedArrayMap map;

	ArrayMapCollections(IndexedArrayMap map)
	{
		this.map = map;
	}

	@Override
	protected int getSize() {
		return this.map.count;
	}

	@Override
	protected int indexOfKey(Object key) {
		// A null key goes through a separate lookup, since hashCode() cannot be called on it.
		if (key == null)
			return this.map.indexOfNullKey();
		return this.map.indexOfKey(key, key.hashCode());
	}

	// Keys and values are stored interleaved in one array
	@Override
	protected Object getEntry(int index, int offset) {
		// Entry index 2 maps to slots 4 and 5 of the array; the offset of 0 or 1 picks between
		// them.
		return this.map.keyValues[((index << 1) + offset)];
	}

	@Override
	protected Object setValueAt(int index, Object value) {
		return this.map.setValueAt(index, value);
	}

	@Override
	protected void removeAt(int index) {
		this.map.removeAt(index);
	}

	@Override
	protected void putEntry(Object key, Object value) {
		this.map.put(key, value);
	}

	@Override
	protected int indexOfValue(Object value) {
		return this.map.indexOfValue(value);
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
