/*
 * Only add, clear, contains, getFirst, removeFirst and size lock on the list. A check-then-act
 * pair, such as size followed by removeFirst, still needs the caller to hold the list's lock.
 */
package com.belnovio.android.model;

import java.util.LinkedList;

/**
 * A LinkedList whose queue operations are synchronized.
 */
public class LockLinkedList<E> extends LinkedList<E> {
	@Override
	public synchronized boolean add(E e) {
		return super.add(e);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized boolean contains(Object o) {
		return super.contains(o);
	}

	@Override
	public synchronized E getFirst() {
		return super.getFirst();
	}

	@Override
	public synchronized E removeFirst() {
		return super.removeFirst();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}
}
