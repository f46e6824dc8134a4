/*
 * Runs Work items on background threads, at most maxTask at a time, and holds the rest in a FIFO
 * queue. Each result is posted back through a Handler, where onResult runs, the running count
 * drops and the next queued item starts.
 */
package com.zenlalio.cocoprin.util;

import android.os.Handler;

import java.util.LinkedList;
import java.util.Queue;

public class BackWorker {

	/**
	 * Handler() binds to the looper of the thread that constructs the worker, so results are
	 * delivered on that thread.
	 */
	final Handler handler = new Handler();
	private final Queue<Work> queue = new LinkedList<BackWorker.Work>();
	int runningCount = 0;
	private final int maxTask;  
	
	public BackWorker(int maxTask) {
		if(maxTask < 1) throw new IllegalArgumentException("maxTask must be >= 1");
		this.maxTask = maxTask;
	}
	
	/**
	 * Starts at most one queued item per call; it is called after each completion, so the freed
	 * slot is refilled.
	 */
	final void startNext() {
		if(!queue.isEmpty() && runningCount < maxTask) {
			startTask(queue.poll());
		}
	}
	
	private void startTask(final Work work) {
		runningCount++;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Object result = work.compute();
				handler.post(new Runnable() {
					@Override
					public void run() {
						work.onResult(result);
						runningCount--;
						startNext();
					}
				});
			}
		}).start();
	}
	
	public void submit(Work work) {
		if(runningCount < maxTask) {
			startTask(work);
		} else {
			queue.offer(work);
		}
	}

	public static interface Work<Result> {
		/**
		 * サブスレッドで実行されます。
		 * 戻り値の処理自体はメインスレッドで処理されます。
		 */
		Result compute();
		/**
		 * onResultはメインスレッドで実行されます。
		 */
		void onResult(Result result);
	}
}
