/*
 * Applies undo, redo and clear-all commands to the drawing view's bitmap through a HistoryStack of
 * bitmaps, which callers fill via pushBitmap. execute runs the matching operation and picks a
 * vibration length and a sound slot. Only when the view's bitmap actually changed does it
 * invalidate the view, vibrate and play the sound.
 */
package com.zenlalio.cocoprin.function.paint.tools.history;

import android.graphics.Bitmap;

import com.zenlalio.cocoprin.Global;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.paint.DrawingView;
import com.zenlalio.cocoprin.function.paint.tools.Rules;
import com.zenlalio.cocoprin.function.paint.tools.ToolAbstract;

public class HistoryTool extends ToolAbstract
{
	private final HistoryStack<Bitmap> history;

	public HistoryTool(DrawingView view, int capacity)
	{
		super(view);
		this.history = new HistoryStack<>(capacity);
		setSounds(R.raw.res_ic_undo, R.raw.res_ic_redo, R.raw.clear_screen);
	}

	private boolean undoBitmap()
	{
		Bitmap bitmap;
		boolean ret;
		// Compared by reference with the view's current bitmap, so a trimmed last state returned
		// again, or null when the view already shows none, counts as no change.
		if (ret = ((bitmap = history.undo()) != view.getDrawingBitmap()))
			view.setDrawingBitmap(bitmap);
		return ret;
	}

	private boolean redoBitmap()
	{
		Bitmap bitmap;
		boolean ret;
		if (ret = ((bitmap = history.redo()) != null))
			view.setDrawingBitmap(bitmap);
		return ret;
	}

	private boolean clearBitmaps()
	{
		boolean ret;
		if (ret = (history.size() > 0))
		{
			history.clear();
			view.setDrawingBitmap(null);
		}
		return ret;
	}

	public Bitmap pushBitmap(Bitmap bitmap)
	{
		return history.push(bitmap);
	}

	/**
	 * Sound ids go in command order (undo, redo, clear), matching rotationIndex.
	 */
	public void setSounds(int soundUndo, int soundRedo, int soundClear)
	{
		setSoundEffectRule(Rules.SoundEffectRule.ROLE_DECIDED);
		registerSounds(new int[] { soundUndo, soundRedo, soundClear });
	}

	public boolean execute(Command command)
	{
		boolean changed = false;
		long vibrationMillis = 0;
		switch (command)
		{
			case UNDO:
				changed = undoBitmap();

				vibrationMillis = getIntResource(R.integer.history_undo_vibration_duration_millis);

				// Selects the sound registered first in setSounds, which is played only if
				// something changed.
				rotationIndex = 0;
				break;

			case REDO:
				changed = redoBitmap();

				vibrationMillis = getIntResource(R.integer.history_redo_vibration_duration_millis);
				rotationIndex = 1;
				break;

			case CLEAR_ALL:
				changed = clearBitmaps();

				vibrationMillis = getIntResource(R.integer.history_clear_vibration_duration_millis);
				rotationIndex = 2;
				break;

		}

		if (changed)
		{
			view.invalidate();
			Global.vibrateIfEnabled(vibrationMillis);
			playSoundEffect();
		}
		return changed;
	}
}
