/*
 * A doubly linked list around a sentinel header whose next is the first node and whose prev is the
 * last, so an empty deque has the header linked to itself. End operations, indexed access and
 * value lookup go through nodeAt, insertBefore and removeNode, which keep size in step with the
 * links. touch moves a found value to the front, giving a most-recently-used order.
 */
package common;

public final class LinkedDeque {
	private int size;
	private Node header = new Node(null, null, null);

	public LinkedDeque() {
		size = 0;
		header.prev = (header.next = header);
	}

	/**
	 * Guards the sentinel, so removing from an empty deque reaches the header and throws
	 * NullPointerException.
	 */
	private Object removeNode(Node node) {
		if (node == header) {
			throw new NullPointerException();
		}
		node.prev.next = node.next;
		node.next.prev = node.prev;
		--size;

		return node.value;
	}

	private void insertBefore(Object value, Node node) {
		Node newNode = new Node(value, node, node.prev);
		newNode.prev.next = newNode;
		newNode.next.prev = newNode;
		++size;
	}

	/**
	 * Walks from whichever end is nearer. With size 10, index 7 steps back 3 times from the
	 * header, and index 2 steps forward 3 times.
	 */
	private Node nodeAt(int i) {
		Node node = header;
		if (i >= size >> 1) {
			for (int j = size; j > i; --j)
				node = node.prev;
		} else {
			for (int j = 0; j <= i; ++j)
				node = node.next;
		}
		return node;
	}

	public int size() {
		return size;
	}

	/**
	 * Finds the first equal value, unlinks it and relinks it right after the header, returning
	 * null when it is absent. A node that is already first is left in place.
	 */
	public Object touch(Object o) {
		Node node = this.header.next;
		while (node != this.header) {
			if (node.value.equals(o)) {
				break;
			}
			node = node.next;
		}

		if (node == this.header) {
			return null;
		}
		if (node.prev != this.header) {
			node.prev.next = node.next;
			node.next.prev = node.prev;

			node.next = this.header.next;
			node.next.prev = node;
			node.prev = this.header;
			this.header.next = node;
		}

		return node.value;
	}

	public Object removeAt(int i) {
		return removeNode(nodeAt(i));
	}

	/**
	 * On an empty deque, getFirst and getLast return the header's null value rather than throwing.
	 */
	public Object getFirst() {
		return header.next.value;
	}

	public void addFirst(Object o) {
		insertBefore(o, header.next);
	}

	public Object get(int i) {
		return nodeAt(i).value;
	}

	public Object getLast() {
		return header.prev.value;
	}

	public void addLast(Object o) {
		insertBefore(o, header);
	}

	public Object removeFirst() {
		return removeNode(header.next);
	}

	public Object remove(Object o) {
		Node node;
		for (node = this.header.next; node != this.header; node = node.next) {
			if (node.value.equals(o)) {
				break;
			}
		}
		if (node == this.header) {
			return null;
		}
		Object removed = removeNode(node);
		return removed;
	}

	public Object removeLast() {
		return removeNode(header.prev);
	}

	/**
	 * Clears every node's links and value, then points the header back at itself.
	 */
	public void clear() {
		Node node;
		for (Node cur = header.next; cur != header; cur = node) {
			node = cur.next;
			cur.prev = (cur.next = null);
			cur.value = null;
		}
		this.header.next = header;
		this.header.prev = header;

		size = 0;
	}

	private final class Node {
		Object value;
		Node next;
		Node prev;

		public Node(Object value, Node next, Node prev) {
			this.value = value;
			this.next = next;
			this.prev = prev;
		}
	}
}
