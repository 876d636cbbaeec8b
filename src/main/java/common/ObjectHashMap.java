/*
 * A hash map with separate chaining over a power-of-two bucket array. put, get and remove pass the
 * key's hashCode through hash, mask it with indexFor to pick a bucket, and match entries by stored
 * hash plus identity or equals. Inserting doubles the table once size reaches threshold. The
 * enumerators walk the buckets in index order, following each chain.
 */
package common;

import java.util.Enumeration;

public final class ObjectHashMap {
	private int size;
	/**
	 * The load factor as a percentage, for example 75 for three quarters.
	 */
	private int loadPercent;
	private int threshold;
	private Entry[] buckets;

	private final class Entry {
		public final int hash;
		public final Object key;
		public Object value;
		public Entry next;

		Entry(int h, Object k, Object v, Entry n) {
			hash = h;
			key = k;
			value = v;
			next = n;
		}

		@Override
		public boolean equals(Object o) {
			Entry e = (Entry)o;
			if (key != e.key && !key.equals(e.key)) {
				return false;
			}
			return value == e.value || value.equals(e.value);
		}
	}

	public ObjectHashMap() {
		this(16, 75);
	}

	public ObjectHashMap(int initialCapacity) {
		this(initialCapacity, 75);
	}

	/**
	 * Capacity is rounded up to a power of two. For example, 20 becomes 32, with threshold 24 at
	 * load 75.
	 */
	public ObjectHashMap(int initialCapacity, int loadFactor) {
		loadPercent = loadFactor;
		int c = 1;
		while (c < initialCapacity)
			c <<= 1;
		threshold = (c * loadFactor / 100);
		buckets = new Entry[c];
	}

	/**
	 * Masking with length - 1 equals hash mod length only when length is a power of two, which the
	 * constructor and the doubling in insert keep.
	 */
	private static int indexFor(int hash, int length) {
		return hash & length - 1;
	}

	/**
	 * New entries go at the head of the chain. The check uses size before the increment, so with
	 * 16 buckets and threshold 12 the 13th entry doubles the table to 32, with threshold 24.
	 */
	private void insert(int hash, Object key, Object value, int bucketIndex) {
		Entry old = buckets[bucketIndex];
		buckets[bucketIndex] = new Entry(hash, key, value, old);
		if (size++ >= threshold) {
			resize(2 * buckets.length);
		}
	}

	/**
	 * Moves each entry into its new bucket, which reverses chain order, and empties the old array.
	 */
	private void rehash(Entry[] newTable) {
		Entry[] old = buckets;
		int newCapacity = newTable.length;
		for (int j = 0; j < old.length; ++j) {
			Entry e = old[j];
			if (e != null) {
				old[j] = null;
				do {
					Entry next = e.next;
					int i = indexFor(e.hash, newCapacity);
					e.next = newTable[i];
					newTable[i] = e;
					e = next;
				} while (e != null);
			}
		}
	}

	/**
	 * Mixes high bits into the low ones, since indexFor keeps only the low bits.
	 */
	private static int hash(int h) {
		h ^= h >>> 20 ^ h >>> 12;
		return h ^ h >>> 7 ^ h >>> 4;
	}

	private Entry findEntry(Object key) {
		int hash = hash(key.hashCode());
		Entry e = buckets[indexFor(hash, buckets.length)];
		while (e != null) {
			if ((e.hash == hash) && (e.key == key || key.equals(e.key)))
				break;
			e = e.next;
		}
		return e;
	}

	/**
	 * Tracks the previous entry so it can unlink the match. The head of a chain is unlinked by
	 * replacing the bucket itself. Returns the removed entry, or null.
	 */
	private Entry removeEntry(Object key) {
		int hash = hash(key.hashCode());
		int i = indexFor(hash, buckets.length);
		Entry prev = buckets[i];
		Entry e = prev;

		while (e != null) {
			Entry next = e.next;
			if ((e.hash == hash) && (e.key == key || key.equals(e.key))) {
				if (prev != e)
					prev.next = next;
				else
					buckets[i] = next;
				--size;
				break;
			}
			prev = e;
			e = next;
		}

		return e;
	}

	public int size() {
		return size;
	}

	public Object get(Object key) {
		Entry e = findEntry(key);
		return (e == null) ? null : e.value;
	}

	/**
	 * Replaces the value for an existing key and returns the old one. Otherwise it inserts and
	 * returns null, so null also comes back when an existing key held null.
	 */
	public Object put(Object key, Object value) {
		int hash = hash(key.hashCode());
		int i = indexFor(hash, buckets.length);
		for (Entry e = buckets[i]; e != null; e = e.next) {
			if ((e.hash == hash) && (e.key == key || key.equals(e.key))) {
				Object oldValue = e.value;
				e.value = value;
				return oldValue;
			}
		}
		insert(hash, key, value, i);
		return null;
	}

	public void resize(int newCapacity) {
		Entry[] newTable = new Entry[newCapacity];
		rehash(newTable);
		buckets = newTable;
		threshold = newCapacity * loadPercent / 100;
	}

	public Object remove(Object key) {
		Entry e = removeEntry(key);
		return (e == null) ? null : e.value;
	}

	/**
	 * Keeps the current bucket array size.
	 */
	public void clear() {
		Entry[] tab = buckets;
		for (int i = 0; i < tab.length; ++i) {
			tab[i] = null;
		}
		size = 0;
	}

	private final class KeyValueEnumerator implements Enumeration {
		private boolean returnKeys;
		private int index;
		private Entry current;

		/**
		 * Positions on the head of the first non-empty bucket, leaving current null when the map
		 * is empty.
		 */
		public KeyValueEnumerator(boolean returnKeys) {
			this.returnKeys = returnKeys;
			if (size > 0) {
				Entry[] t = buckets;
				do {
					if (index >= t.length)
						break;
				} while ((current = t[(index++)]) == null);
			}
		}

		@Override
		public boolean hasMoreElements() {
			return current != null;
		}

		@Override
		public Object nextElement() {
			Entry entry = current;
			Object result = null;
			if (returnKeys) {
				result = entry.key;
			} else {
				result = entry.value;
			}
			// At the end of a chain, scans forward from index to the next non-empty bucket.
			if ((current = entry.next) == null) {
				Entry[] t = buckets;
				do {
					if (index >= t.length)
						break;
				} while ((current = t[(index++)]) == null);
			}
			return result;
		}
	}

	public Enumeration values() {
		return new KeyValueEnumerator(false);
	}

	public Enumeration keys() {
		return new KeyValueEnumerator(true);
	}
}
