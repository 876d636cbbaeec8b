/*
 * A growable Object array used both as a list and as a stack. push, pop and peek work at the end,
 * while insert and removeAt shift the tail with System.arraycopy. indexOf and remove compare
 * stored elements with equals.
 */
package common;

public final class ObjectList {
	private int size;
	private Object[] elements;

	public ObjectList() {
		this(8);
	}

	public ObjectList(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException();
		}
		this.elements = new Object[capacity];
	}

	public int size() {
		return size;
	}

	public int indexOf(Object element) {
		for (int i = 0; i < size; ++i) {
			if (elements[i].equals(element)) {
				return i;
			}
		}

		return -1;
	}

	public void ensureCapacity(int minCapacity) {
		int capacity = elements.length;
		if (minCapacity > capacity) {
			Object[] old = elements;
			int newCapacity = capacity * 3 / 2 + 1;
			elements = new Object[newCapacity >= minCapacity ? newCapacity : minCapacity];
			System.arraycopy(old, 0, elements, 0, size);
		}
	}

	public void set(int i, Object element) {
		elements[i] = element;
	}

	public Object get(int i) {
		return elements[i];
	}

	public void clear() {
		for (int i = 0; i < size; ++i) {
			elements[i] = null;
		}

		size = 0;
	}

	/**
	 * An index at or past size appends instead of shifting.
	 */
	public void insert(int i, Object element) {
		if (i >= size) {
			add(element);
			return;
		}
		ensureCapacity(size + 1);
		System.arraycopy(elements, i, elements, i + 1, size - i);
		elements[i] = element;
		++size;
	}

	public void add(Object element) {
		ensureCapacity(size + 1);
		elements[(size++)] = element;
	}

	/**
	 * Removing the last element needs no shift. The vacated slot is set to null so it holds no
	 * reference.
	 */
	public Object removeAt(int i) {
		Object element;
		if ((size - i - 1) > 0) {
			element = elements[i];
			System.arraycopy(elements, i + 1, elements, i, size - i - 1);
		} else {
			element = elements[(size - 1)];
		}
		elements[(--size)] = null;

		return element;
	}

	public Object remove(Object o) {
		for (int i = 0; i < size; ++i) {
			if (elements[i].equals(o)) {
				Object removed = elements[i];
				removeAt(i);
				return removed;
			}
		}

		return null;
	}

	/**
	 * Unlike clear, leaves the old references in the array.
	 */
	public void reset() {
		size = 0;
	}

	public Object peek() {
		return size > 0 ? elements[(size - 1)] : null;
	}

	public void push(Object element) {
		add(element);
	}

	/**
	 * Like peek, returns null on an empty list instead of throwing.
	 */
	public Object pop() {
		return size > 0 ? removeAt(size - 1) : null;
	}
}
