/*
 * Keeps a bounded undo stack and a redo stack of states, where the top of the undo stack is the
 * current state. Pushing clears redo and drops the oldest state past capacity; undo moves the top
 * to redo and returns the new top, and redo moves it back.
 */
package com.zenlalio.cocoprin.function.paint.tools.history;

import java.util.Stack;

/**
 * CAUTION: Thread Unsafe.
 */
public class HistoryStack<E>
{
	private final int capacity;
	private final Stack<E> undoStack;
	private final Stack<E> redoStack;

	/**
	 * Set once the oldest state has been dropped; then undo stops at the last remaining state and
	 * returns it without popping it.
	 */
	private boolean trimmed;

	public HistoryStack(int capacity)
	{
		this.capacity = capacity;
		trimmed = false;
		undoStack = new Stack<>();
		redoStack = new Stack<>();
	}

	public E undo()
	{
		E ret = null;
		if (!undoStack.empty())
			if (undoStack.size() == 1)
				// Only one state left: keep it if older states were trimmed, otherwise undo to empty
				if (trimmed) ret = undoStack.get(0);
				else redoStack.push(undoStack.pop());
			else
			{
				redoStack.push(undoStack.pop());
				ret = undoStack.get(undoStack.size() - 1);	//peek()
			}
		return ret;
	}

	public E push(final E e)
	{
		redoStack.clear();
		if (undoStack.size() + 1 > capacity)
		{
			undoStack.remove(0);
			trimmed = true;
		}
		return undoStack.push(e);
	}

	public E redo()
	{
		return !redoStack.empty() ? undoStack.push(redoStack.pop()) : null;
	}

	public void clear()
	{
		undoStack.clear();
		redoStack.clear();
		trimmed = false;
	}

	public int[] getSizes()
	{
		return new int[] { undoStack.size(), redoStack.size() };
	}

	public int size()
	{
		int[] sizes = getSizes();
		return sizes[0] + sizes[1];
	}
}
