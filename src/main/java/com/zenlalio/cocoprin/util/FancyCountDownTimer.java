/*
 * Drives a countdown that shows the remaining seconds in a TextView and plays registered sounds
 * and fires registered callbacks as the remaining time passes their marks. Sounds and events are
 * configured first. Then build creates the underlying CountDownTimer and preloads sounds on a
 * background thread. start runs it, cancel stops it, and rebuild replaces it while keeping the
 * registered sounds and events. On each 250 ms tick every mark is checked against a 250 ms window,
 * and the finished listener is called when the countdown ends.
 */
package com.zenlalio.cocoprin.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * <h3>特徴</h3>
 * 任意のイベント（音の再生やカウントダウン中の任意の処理）が設定可能です<br>
 * 値のアニメーションが設定可能です<br>
 */
public class FancyCountDownTimer {
	private static final String TAG = FancyCountDownTimer.class.getSimpleName();

	// state
	long millis; // ミリ秒単位のカウントダウン時間
	final SoundEffectPlayer soundPlayer;
	final TextView textView;
	private CountDownTimer timer;
	boolean running = false;
	private final Random random = new Random();
	// members
	final Set<Sound> sounds = new TreeSet<Sound>();
	final List<Event> events = new ArrayList<Event>();
	final Context context;

	/**
	 * コンストラクタ
	 */
	public FancyCountDownTimer(Context context, long millis, TextView textView,
			SoundEffectPlayer soundPlayer) {
		this.context = context;
		this.millis = millis;
		this.soundPlayer = soundPlayer;
		this.textView = textView;
	}

	// 250ミリ秒間隔で通知
	private boolean createTimer(final long millis) {
		// Shows the starting seconds truncated, so 2900 ms shows 2.
		textView.setText(String.valueOf(millis / 1000));
		timer = new CountDownTimer(millis, 250) {

			// Both fields start in milliseconds but later hold seconds. With millis 10000 the
			// first tick gives 10, which differs from 10000, so the first tick always animates.
			long secondsLeft = millis;
			private long lastSecondsShown = millis;
			final Animation fadeIn = AnimationUtils.loadAnimation(context, 2130968601);
			final Animation fadeOut = AnimationUtils.loadAnimation(context, 2130968600);

			@Override
			public void onTick(long millisUntilFinished) {
				for (Sound s : sounds) {
					// A mark fires when the remaining time has just reached it. With s.time 3000,
					// a tick at 2900 plays the sound, but ticks at 3100 or 2750 do not.
					if (s.time - 250 < millisUntilFinished && millisUntilFinished <= s.time) {
						soundPlayer.playResource(s.soundId);
					} 
					
				}
				for(Event e : events) {
					if(e.time - 250 < millisUntilFinished && millisUntilFinished <= e.time) {
						e.callback.onEvent(FancyCountDownTimer.this, e.id, millisUntilFinished);
					}
				}
				// Rounds to the nearest second: 2499 ms gives 2 and 2500 gives 3.
				secondsLeft = (millisUntilFinished + 500)/1000;
				if (this.lastSecondsShown != this.secondsLeft) {
					this.lastSecondsShown = this.secondsLeft;
					animateText();
				}
			}

			private final AnimationListener animationListener = new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// secondsLeft is read when the fade-in ends, so the text shows the value
					// current at that moment.
					textView.setText(String.valueOf(secondsLeft));
					textView.startAnimation(fadeOut);
				}

			};

			private void animateText() {
				// The same listener and animation objects are reused on every change of second.
				this.fadeIn.setAnimationListener(this.animationListener);
				textView.startAnimation(this.fadeIn);
			}

			@Override
			public void onFinish() {
				// Cleared before the listener runs, so the listener can rebuild and call start
				// again.
				running = false;
				if(finishedListener != null) {
					finishedListener.onFinished(FancyCountDownTimer.this);
				}
			}

		};
		return true;
	}
	
	public static interface CountDownFinishedListener {
		void onFinished(FancyCountDownTimer timer);
	}
	
	/**
	 * Null means nothing is called on finish.
	 */
	CountDownFinishedListener finishedListener;
	
	/**
	 * <p>カウントダウンが終了したときのイベントリスナーを設定する。</p>
	 * @param listener 呼び出されるリスナー
	 */
	public FancyCountDownTimer setFinishedListener(CountDownFinishedListener listener) {
		this.finishedListener = listener;
		return this;
	}

	/**
	 * @see #rebuild()
	 */
	public FancyCountDownTimer build() {
		FancyCountDownTimer result = null;
		if (timer != null) {
			Log.w(TAG,
					"You should call build() only once, please call the rebuild later.");
		} else {
			// Registration runs on its own thread, so build returns before preloading ends. A
			// sound at the full duration, such as relative time 0, is not registered here.
			new Thread(new Runnable() {
				@Override
				public void run() {
					for(Sound s : sounds) {
						if(s.time < millis) {
							soundPlayer.registerResources(new int[] {s.soundId});
						}
					}
				}
			}).start();
			// createTimer always returns true, so build returns this unless a timer already
			// exists, and null otherwise.
			if (this.createTimer(millis)) {
				result = this;
			}
		}
		return result;
	}

	/**
	 * カウントダウン時間をミリ秒単位で設定するメソッドです
	 * 
	 * @param millis
	 *            カウントダウン時間をミリ秒で指定します
	 * @return 自分自身のオブジェクト
	 */
	public FancyCountDownTimer setMillis(long millis) {
		// Takes effect only at the next build or rebuild. Relative times already added keep the
		// old value, so set this before addEvent or addSound.
		this.millis = millis;
		return this;
	}

	public static interface CountDownEvent {
		void onEvent(FancyCountDownTimer timer, int id, long millisUntilFinished);
	}

	private static class Event {
		int id;
		long time;
		CountDownEvent callback;
		final FancyCountDownTimer timer;
		Event(FancyCountDownTimer timer) {
			this.timer = timer;
		}
	}

	/**
	 * 任意の時間で呼び出したい処理を登録します。
	 * @param relative trueの場合、timeをカウントダウン開始からの経過時間として扱います
	 */
	public FancyCountDownTimer addEvent(Boolean relative, long time, CountDownEvent callback, int id) {
		Event event = new Event(this);
		event.id = id;
		event.callback = callback;
		if(relative) {
			// A relative time counts from the start: with millis 10000 and time 3000, the event
			// fires at 7000 ms remaining. relative is a boxed Boolean, so null throws on unboxing.
			event.time = this.millis - time;
			
		} else {
			event.time = time;
		}
		// Events are kept in a list, so several events with the same time all fire.
		events.add(event);
		return this;
	}

	private static class Sound implements Comparable<Sound> {
		public long time;
		public int soundId;
		final FancyCountDownTimer timer;
		
		Sound(FancyCountDownTimer timer) {
			this.timer = timer;
		}
		
		/**
		 * Orders larger remaining times first and returns 0 for equal times. The TreeSet therefore
		 * keeps only the first sound added for a given time.
		 */
		public int compareTime(Sound target) {
			return (int) (target.time - this.time);
		}

		@Override
		public int compareTo(Sound another) {
			return compareTime(another);
		}
	}

	public FancyCountDownTimer addSound(boolean relative, long time,
			int... soundId) {
		// One id is picked uniformly for each call. With no ids, nextInt(0) throws
		// IllegalArgumentException.
		Sound sound = new Sound(this);

		// 「距離」計算
		if(relative) {
			sound.time = this.millis - time;
		} else {
			sound.time = time;
		}
		// 均等にランダムに決める
		sound.soundId = soundId[random.nextInt(soundId.length)];
		// 登録
		this.sounds.add(sound);
		return this; // メソッドチェーン
	}
	
	/**
	 * タイマーを破棄後、再構築します。
	 * 効果音等が保存された状態で再構築したい場合に有用です。
	 */
	public FancyCountDownTimer rebuild() {
		FancyCountDownTimer result = null;
		if(timer == null) {
			Log.w(TAG, "Use build() at first time.");
		} else {
			// Cancels the old timer and clears running so that start works on the new one.
			timer.cancel();
			running = false;
			timer = null;
			if (this.createTimer(millis)) {
				result = this;
			}
		}
		return result;
	}

	// タイマー開始
	public boolean start() {
		boolean result = false;
		// Returns false if the timer is already running or not built, so a second start while
		// running is ignored.
		if (!running) {
			if (timer == null) {
				Log.w(TAG, "timer is not built");
			} else {
				timer.start();
				running = true;
				result = true;
			}
		}
		return result;
	}

	// タイマー中断
	public boolean cancel() {
		boolean result = false;
		if (timer == null) {
			Log.w(TAG, "timer is not built");
		} else {
			// Does not call the finished listener. A later start counts down again from the full
			// duration.
			timer.cancel();
			running = false;
			result = true;
		}
		return result;
	}
}
