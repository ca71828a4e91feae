/*
 * A subclass supplies index-based access to a map's entries, and every view here is built from
 * those calls alone. No view holds a copy: size, iteration, lookup and removal each call getSize,
 * getEntry, indexOfKey, indexOfValue, removeAt or clearMap at the moment they run. Each of
 * getEntrySet, getKeySet and getValues returns a new view object, but all of them read the same
 * underlying map.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Entry, key and value views over a map that stores its entries by index. Each view reads and
 * writes the map through the abstract methods, so changes show both ways.
 */
@SuppressWarnings("rawtypes")
abstract class MapCollections {

	protected abstract int getSize();

	/** Offset 0 gives the key of entry index, offset 1 its value. */
	protected abstract Object getEntry(int index, int offset);

	/** The index of the key, or a negative number when it is absent. */
	protected abstract int indexOfKey(Object key);

	protected abstract int indexOfValue(Object value);

	protected abstract Map getMap();

	protected abstract void putEntry(Object key, Object value);

	protected abstract Object setValueAt(int index, Object value);

	protected abstract void removeAt(int index);

	protected abstract void clearMap();

	public Set getEntrySet()
	{
		return new EntrySet();
	}

	public Set getKeySet()
	{
		return new KeySet();
	}

	public Collection getValues()
	{
		return new ValuesCollection();
	}

	/**
	 * Walks the entries by index and returns getEntry(index, offset), or the entry itself when
	 * offset is -1.
	 */
	final class ArrayIterator implements Iterator {
		final int offset;
		int index;
		boolean canRemove;

		ArrayIterator(int offset)
		{
			this.offset = offset;
		}

		@Override
		public boolean hasNext()
		{
			// The size is read on every check, so removals made during iteration shrink the bound
			// at once.
			return this.index < getSize();
		}

		@Override
		public Object next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			int current = this.index++;
			this.canRemove = true;
			// An offset below 0 returns an IndexedEntry, which stores only the index and reads the
			// key and value live. If entries shift, the same entry object then shows a different
			// pair.
			return this.offset < 0 ? new IndexedEntry(current) : getEntry(current, this.offset);
		}

		@Override
		public void remove()
		{
			if (!this.canRemove)
				throw new IllegalStateException();
			// Removing at index shifts the following entry into this slot, so stepping the index
			// back makes next return it. With entries a, b, c: next gives a with index 1, remove
			// deletes slot 0, and the index becomes 0, so next gives b.
			this.index--;
			removeAt(this.index);
			// canRemove is cleared so a second remove without a next throws, as Iterator requires.
			this.canRemove = false;
		}
	}

	final class IndexedEntry implements Map.Entry {
		final int index;

		IndexedEntry(int index)
		{
			this.index = index;
		}

		@Override
		public Object getKey()
		{
			return getEntry(this.index, 0);
		}

		@Override
		public Object getValue()
		{
			return getEntry(this.index, 1);
		}

		@Override
		public Object setValue(Object value)
		{
			return setValueAt(this.index, value);
		}

		@Override
		public boolean equals(Object object)
		{
			if (!(object instanceof Map.Entry))
				return false;
			Map.Entry other = (Map.Entry) object;
			return ArrayUtils.equal(getKey(), other.getKey()) && ArrayUtils.equal(getValue(), other.getValue());
		}

		@Override
		public int hashCode()
		{
			Object key = getKey();
			Object value = getValue();
			// The key hash XOR the value hash, with 0 for null, matches the hash rule for
			// Map.Entry, so equal entries from other maps hash the same.
			return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
		}
	}

	final class EntrySet extends AbstractSet {
		@Override
		public Iterator iterator()
		{
			return new ArrayIterator(-1);
		}

		@Override
		public int size()
		{
			return getSize();
		}

		@Override
		public boolean contains(Object object)
		{
			if (!(object instanceof Map.Entry))
				return false;
			Map.Entry entry = (Map.Entry) object;
			// The entry is found by its key and then checked for an equal value, so an entry whose
			// key matches but whose value differs is not contained.
			int index = indexOfKey(entry.getKey());
			return index >= 0 && ArrayUtils.equal(getEntry(index, 1), entry.getValue());
		}

		@Override
		public void clear()
		{
			// Clearing any view clears the whole map. EntrySet has no remove of its own: the
			// inherited remove looks for the entry by iterating and deletes it through
			// ArrayIterator.remove.
			clearMap();
		}
	}

	final class KeySet extends AbstractSet {
		@Override
		public Iterator iterator()
		{
			return new ArrayIterator(0);
		}

		@Override
		public int size()
		{
			return getSize();
		}

		@Override
		public boolean contains(Object object)
		{
			return indexOfKey(object) >= 0;
		}

		@Override
		public boolean remove(Object object)
		{
			int index = indexOfKey(object);
			if (index < 0)
				return false;
			removeAt(index);
			return true;
		}

		@Override
		public void clear()
		{
			clearMap();
		}
	}

	final class ValuesCollection extends AbstractCollection {
		@Override
		public Iterator iterator()
		{
			return new ArrayIterator(1);
		}

		@Override
		public int size()
		{
			return getSize();
		}

		@Override
		public boolean contains(Object object)
		{
			return indexOfValue(object) >= 0;
		}

		@Override
		public boolean remove(Object object)
		{
			// Only the entry at the index that indexOfValue returns is removed, so other entries
			// with an equal value stay.
			int index = indexOfValue(object);
			if (index < 0)
				return false;
			removeAt(index);
			return true;
		}

		@Override
		public void clear()
		{
			clearMap();
		}
	}
}
