/*
 * Maps keys to values in parallel sorted arrays instead of hash buckets, which trades O(log n)
 * lookups and O(n) inserts and removes for compact storage. Every lookup goes through indexOfKey:
 * a binary search on the hashes, then a linear scan across entries whose hashes are equal. put and
 * removeAt shift both arrays together, so hashes[i] and the key at keyValues[2i] always describe
 * the same entry. The class keeps no lock, so callers must serialize access themselves.
 */
package unnamed;

import java.util.Map;

/**
 * Small map kept in two arrays: the key hashes in ascending order, and the keys and values
 * interleaved (entry i keeps its key at 2i and its value at 2i+1). Lookups search the hashes.
 */
@SuppressWarnings("rawtypes")
public class SimpleArrayMap {

	/**
	 * Starts on shared empty arrays; the first put replaces them, so nothing is ever written into
	 * the shared ones.
	 */
	int[] hashes = ArrayUtils.EMPTY_INTS;
	Object[] keyValues = ArrayUtils.EMPTY_OBJECTS;
	/**
	 * Number of live entries; slots from count onward are spare capacity.
	 */
	int count;

	/**
	 * Returns the index of the key, or the complement of the index where it would be inserted.
	 */
	int indexOfKey(Object key, int hash)
	{
		// ArrayUtils.binarySearch looks only at the first count hashes and returns a negative
		// value when the hash is absent, which is passed straight back as the insertion marker.
		int index = ArrayUtils.binarySearch(this.hashes, this.count, hash);
		if (index < 0)
			return index;
		if (ArrayUtils.equal(key, this.keyValues[index << 1]))
			return index;
		// Several keys may share one hash: look at both sides of the match.
		int end;
		for (end = index + 1; end < this.count && this.hashes[end] == hash; end++) {
			if (ArrayUtils.equal(key, this.keyValues[end << 1]))
				return end;
		}
		for (int i = index - 1; i >= 0 && this.hashes[i] == hash; i--) {
			if (ArrayUtils.equal(key, this.keyValues[i << 1]))
				return i;
		}
		// Returns the complement of the slot just after the run of equal hashes. For example, with
		// hashes [3,5,5,7] and a new key of hash 5, end reaches 3 and the result is ~3 = -4, so
		// put inserts before the 7.
		return end ^ 0xFFFFFFFF;
	}

	int indexOfNullKey()
	{
		// A null key is stored with hash 0, matching the hash that put gives it.
		return indexOfKey(null, 0);
	}

	private int indexOf(Object key)
	{
		if (key == null)
			return indexOfNullKey();
		return indexOfKey(key, key.hashCode());
	}

	int indexOfValue(Object value)
	{
		// Linear scan comparing with ArrayUtils.equal; this costs O(n), unlike key lookup.
		for (int i = 0; i < this.count; i++) {
			if (ArrayUtils.equal(value, this.keyValues[(i << 1) + 1]))
				return i;
		}
		return -1;
	}

	public void ensureCapacity(int minimumCapacity)
	{
		if (this.hashes.length >= minimumCapacity)
			return;
		int[] newHashes = new int[minimumCapacity];
		// The key-value array needs two slots per entry, so it is twice the hash array's length.
		Object[] newKeyValues = new Object[minimumCapacity << 1];
		System.arraycopy(this.hashes, 0, newHashes, 0, this.count);
		System.arraycopy(this.keyValues, 0, newKeyValues, 0, this.count << 1);
		this.hashes = newHashes;
		this.keyValues = newKeyValues;
	}

	public Object setValueAt(int index, Object value)
	{
		int slot = (index << 1) + 1;
		Object old = this.keyValues[slot];
		this.keyValues[slot] = value;
		return old;
	}

	public Object removeAt(int index)
	{
		Object old = this.keyValues[(index << 1) + 1];
		// Number of entries after index that shift one slot left to close the gap.
		int moved = this.count - index - 1;
		System.arraycopy(this.hashes, index + 1, this.hashes, index, moved);
		System.arraycopy(this.keyValues, (index + 1) << 1, this.keyValues, index << 1, moved << 1);
		this.count--;
		// Clears the vacated last pair so that the removed key and value are no longer referenced;
		// the arrays do not shrink.
		this.keyValues[this.count << 1] = null;
		this.keyValues[(this.count << 1) + 1] = null;
		return old;
	}

	public Object put(Object key, Object value)
	{
		int hash = key == null ? 0 : key.hashCode();
		int index = indexOfKey(key, hash);
		if (index >= 0)
			return setValueAt(index, value);
		// Turns the negative marker back into the insertion index.
		index ^= 0xFFFFFFFF;
		if (this.count >= this.hashes.length)
			ensureCapacity(this.count < 4 ? 4 : this.count + (this.count >> 1));
		// Shifts the tail right by one entry in both arrays to open the insertion slot.
		int moved = this.count - index;
		System.arraycopy(this.hashes, index, this.hashes, index + 1, moved);
		System.arraycopy(this.keyValues, index << 1, this.keyValues, (index + 1) << 1, moved << 1);
		this.hashes[index] = hash;
		this.keyValues[index << 1] = key;
		this.keyValues[(index << 1) + 1] = value;
		this.count++;
		return null;
	}

	public Object get(Object key)
	{
		int index = indexOf(key);
		return index >= 0 ? this.keyValues[(index << 1) + 1] : null;
	}

	public Object remove(Object key)
	{
		int index = indexOf(key);
		return index >= 0 ? removeAt(index) : null;
	}

	public boolean containsKey(Object key)
	{
		return indexOf(key) >= 0;
	}

	public boolean containsValue(Object value)
	{
		return indexOfValue(value) >= 0;
	}

	public int size()
	{
		return this.count;
	}

	public boolean isEmpty()
	{
		return this.count == 0;
	}

	public void clear()
	{
		// Drops the arrays rather than nulling them, so the next put allocates again from scratch.
		this.hashes = ArrayUtils.EMPTY_INTS;
		this.keyValues = ArrayUtils.EMPTY_OBJECTS;
		this.count = 0;
	}

	@Override
	public boolean equals(Object object)
	{
		if (this == object)
			return true;
		// Compares with any java.util.Map by content.
		if (!(object instanceof Map))
			return false;
		Map other = (Map) object;
		if (other.size() != this.count)
			return false;
		for (int i = 0; i < this.count; i++) {
			Object key = this.keyValues[i << 1];
			Object value = this.keyValues[(i << 1) + 1];
			// A null value also needs containsKey, because other.get returns null for a missing
			// key too.
			if (!ArrayUtils.equal(value, other.get(key)) || (value == null && !other.containsKey(key)))
				return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		int result = 0;
		for (int i = 0; i < this.count; i++) {
			Object value = this.keyValues[(i << 1) + 1];
			// Sums the stored key hash XOR the value hash for each entry, which gives the same
			// total as a java.util.Map holding the same pairs.
			result += this.hashes[i] ^ (value == null ? 0 : value.hashCode());
		}
		return result;
	}
}
