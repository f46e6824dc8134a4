package com.zenlalio.cocoprin.function.paint.tools.history;

import java.util.Stack;

/**
 * CAUTION: Thread Unsafe.
 */
public class HistoryStack<E>
{
	private final int capacity;
	/**
	 * Applied states, oldest at index 0; the top is the current state.
	 */
	private final Stack<E> stackA;
	/**
	 * Undone states kept for redo; every push empties it.
	 */
	private final Stack<E> stackB;

	private boolean trimmed;

	public HistoryStack(int capacity)
	{
		this.capacity = capacity;
		trimmed = false;
		stackA = new Stack<>();
		stackB = new Stack<>();
	}

	/**
	 * Returns the new current state, or null when nothing is left to show.
	 */
	public E undo()
	{
		E ret = null;
		if (!stackA.empty())
			if (stackA.size() == 1)
				// Only one state left: keep it if older states were trimmed, otherwise undo to empty
				if (trimmed) ret = stackA.get(0);
				else stackB.push(stackA.pop());
			else
			{
				stackB.push(stackA.pop());
				ret = stackA.get(stackA.size() - 1);	//peek()
			}
		return ret;
	}

	public E push(final E e)
	{
		stackB.clear();
		// Drop the oldest state to stay within capacity: with capacity 3 and 3 stored, the size
		// stays 3 after the push.
		if (stackA.size() + 1 > capacity)
		{
			stackA.remove(0);
			trimmed = true;
		}
		return stackA.push(e);
	}

	public E redo()
	{
		return !stackB.empty() ? stackA.push(stackB.pop()) : null;
	}

	public void clear()
	{
		stackA.clear();
		stackB.clear();
		trimmed = false;
	}

	public int[] getSizes()
	{
		return new int[] { stackA.size(), stackB.size() };
	}

	public int size()
	{
		int[] sizes = getSizes();
		return sizes[0] + sizes[1];
	}
}
