/*
 * Keeps the top at the list's front, so push and pop take constant time.
 */
package cn.quavora.android.utils;

import java.util.LinkedList;

/**
 * 栈：后进先出，空栈出栈得到null
 */
public class MyStack<T> {
	private LinkedList<T> items = new LinkedList<T>();

	public void push(T item) {
		items.addFirst(item);
	}

	public T pop() {
		return items.isEmpty() ? null : items.removeFirst();
	}
}
