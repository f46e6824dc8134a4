/*
 * Lists the three history actions that HistoryTool.execute dispatches on.
 */
package com.zenlalio.cocoprin.function.paint.tools.history;

public enum Command
{
	UNDO,
	REDO,
	CLEAR_ALL;
}
