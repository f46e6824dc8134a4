/*
 * Drives the painting screen. It fits the paper to the ratio passed in the intent, slides tool
 * panels up from the bottom on button clicks, and turns panel choices into a draw tool on
 * drawingView. showToolPanel inflates a panel, wires its listeners and restores earlier choices
 * from selectedIndices, stylingSelections and preferences; hideToolPanel reads them back, may
 * rebuild the active tool, and animates the panel out. toolPanel is the shared state, and the
 * touch, intercept and back-key handlers close an open panel first. Background threads fill sound
 * ids that lazyLoaders play, so buildLazyLoaders must run in onCreate before any click.
 */
package com.zenlalio.cocoprin.function.paint;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.zenlalio.cocoprin.MyActivityAbstract;
import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.fragments.DialogFragmentListener;
import com.zenlalio.cocoprin.fragments.MyDialogFragment;
import com.zenlalio.cocoprin.function.account.SignUpActivity;
import com.zenlalio.cocoprin.function.account.UserInfo;
import com.zenlalio.cocoprin.function.paint.photo.PaintBGImagesFragment;
import com.zenlalio.cocoprin.function.paint.tools.TouchDrawToolAbstract;
import com.zenlalio.cocoprin.function.paint.tools.adapter.CrcrAdapter;
import com.zenlalio.cocoprin.function.paint.tools.adapter.DrawToolAdapterAbstract;
import com.zenlalio.cocoprin.function.paint.tools.adapter.PenAdapter;
import com.zenlalio.cocoprin.function.paint.tools.adapter.StampAdapter;
import com.zenlalio.cocoprin.function.paint.tools.adapter.ThemeToolAdapter;
import com.zenlalio.cocoprin.function.paint.tools.history.Command;
import com.zenlalio.cocoprin.function.paint.tools.path.EraserII;
import com.zenlalio.cocoprin.function.paint.tools.path.Typewriter;
import com.zenlalio.cocoprin.function.paint.tools.rich_paint.RichPaint;
import com.zenlalio.cocoprin.function.save.SaveActivity;
import com.zenlalio.cocoprin.function.web.CoCoprinURL;
import com.zenlalio.cocoprin.function.web.WebContentsActivity;
import com.zenlalio.cocoprin.item_pack.basic.Item;
import com.zenlalio.cocoprin.item_pack.theme.Contents;
import com.zenlalio.cocoprin.util.BackWorker;
import com.zenlalio.cocoprin.util.BackWorker.Work;
import com.zenlalio.cocoprin.util.Lazy;
import com.zenlalio.cocoprin.util.PrintClubUtility;
import com.zenlalio.cocoprin.widget.BetterViewFlipper;
import com.zenlalio.cocoprin.widget.MyToast;
import com.zenlalio.cocoprin.widget.TableRadioGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Main activity for cocoprin creating.
 */
public class PaintActivity extends MyActivityAbstract implements
		View.OnFocusChangeListener, View.OnTouchListener,
		AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener, DialogFragmentListener,
		DrawingView.OnInterceptTouchListener {

	// Order is theme, pen, stamp, crcr, styling, font type, font color
	private final int[] selectedIndices = { 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Set by the pen and typewriter panels and nulled by hideToolPanel. onItemClick treats null as
	 * a click that arrived while a panel was being removed.
	 */
	private SeekBar sizeSeekBar;
	/**
	 * Filled by the view injector during onCreate; every method that draws depends on it.
	 */
	public DrawingView drawingView;
	private ToggleButton stampToggle;
	/**
	 * Becomes true once applyPaperRatio succeeds, so the paper is resized only on the first
	 * successful focus change.
	 */
	private boolean ratioApplied = false;
	/**
	 * Result of intercepts, kept between events so that the moves following a panel-closing touch
	 * stay consumed until the next ACTION_DOWN.
	 */
	private boolean touchHandled = false;
	/**
	 * A Thread can be started only once, so this flag guards stylingLoaderThread.start().
	 */
	private boolean stylingLoadStarted = false;
	/**
	 * settingsChanged is raised by seek bar moves and stampChanged by the stamp toggle; both are
	 * cleared whenever a panel is shown. confirmShown limits the completion dialog to once per
	 * activity instance, and stampChecked carries the toggle state into the next stamps panel.
	 */
	private boolean settingsChanged = false, stampChanged = false,
			confirmShown = false, stampChecked = false;

	/**
	 * Sound group ids per slot, -1 until a loader thread fills them. Slots 0-2 come from
	 * voiceLoaderThread and 3-8 from stylingLoaderThread. lazyLoaders[i] plays bufferIds[i], so
	 * both arrays share one index space.
	 */
	final int[] bufferIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * Filled by buildLazyLoaders(), which must run before any tryRun() call on these entries.
	 */
	final Lazy[] lazyLoaders = new Lazy[bufferIds.length];

	/**
	 * Started in onCreate; it fills sound slots 0-2, which are later played for panel animations
	 * and the save button.
	 */
	private final Thread voiceLoaderThread = new Thread(new Runnable() {
		public void run() {
			bufferIds[0] = voicePlayer.selectRandomResource(R.raw.click_btn_down,
					R.raw.click_btn_down_2);
			bufferIds[1] = voicePlayer.selectRandomResource(2131099657);
			bufferIds[2] = voicePlayer.selectRandomResource(R.raw.click_btn_up_1, R.raw.squeaky);
		}
	});
	/**
	 * Started the first time the styling panel opens; it fills slots 3-8, which the styling radios
	 * and flipper changes play.
	 */
	private final Thread stylingLoaderThread = new Thread(new Runnable() {

		public void run() {
			bufferIds[3] = voicePlayer.selectRandomResource(R.raw.toggle_btn_on_2,
					R.raw.toggle_btn_on);
			bufferIds[4] = voicePlayer.selectRandomResource(R.raw.click_btn_down_1,
					R.raw.toggle_btn_off);
			bufferIds[5] = voicePlayer.selectRandomResource(R.raw.select_btn_03_1,
					R.raw.select_btn_03_2, R.raw.select_btn_03_3);
			bufferIds[6] = voicePlayer.selectRandomResource(R.raw.select_btn_04_1,
					R.raw.select_btn_04_2, R.raw.select_btn_04_3);
			bufferIds[7] = voicePlayer.selectRandomResource(R.raw.slide_heavy_1_2,
					R.raw.slide_heavy_2_1);
			bufferIds[8] = voicePlayer.selectRandomResource(R.raw.slide_light);
		}
	});

	/**
	 * Registers the two slide sounds that the eraser panel's show and hide animations play through
	 * effectPlayer.
	 */
	final Thread resourceLoaderThread = new Thread(new Runnable() {
		public void run() {
			effectPlayer.registerResources(new int[] { R.raw.eraser_slide, R.raw.paint_slide });
		}
	});

	/**
	 * -1: none, 1: pen, 2: typewriter, 3: stamp
	 */
	private int toolMode = -1;

	/**
	 * Converts a styling radio id into a byte parameter for the background fragment's first,
	 * second or third layer. The mime and print choices also play the sounds in slots 3-6.
	 */
	private final RadioGroup.OnCheckedChangeListener stylingListener = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
			/*** Second ***/
			case R.id.second_none_radio:
				bgImagesFragment.setSecondParam((byte) 0);
				break;
			case R.id.second_mime_radio:
				bgImagesFragment.setSecondParam((byte) 1);
				lazyLoaders[5].tryRun();
				break;
			case R.id.second_print_radio:
				bgImagesFragment.setSecondParam((byte) 2);
				lazyLoaders[6].tryRun();
				break;

			/*** Third ***/
			case R.id.third_cirno_radio:
				bgImagesFragment.setThirdParam((byte) 0);
				break;
			case R.id.third_complexnumber_radio:
				bgImagesFragment.setThirdParam((byte) 1);
				break;
			case R.id.third_codeofconstraints_radio:
				bgImagesFragment.setThirdParam((byte) 2);
				break;
			case R.id.third_danbo_radio:
				bgImagesFragment.setThirdParam((byte) 3);
				break;
			case R.id.third_doremikko_radio:
				bgImagesFragment.setThirdParam((byte) 4);
				break;
			case R.id.third_falln_radio:
				bgImagesFragment.setThirdParam((byte) 5);
				break;
			case R.id.third_flandre_radio:
				bgImagesFragment.setThirdParam((byte) 6);
				break;
			case R.id.third_fortress_radio:
				bgImagesFragment.setThirdParam((byte) 7);
				break;
			case R.id.third_herokarasu_radio:
				bgImagesFragment.setThirdParam((byte) 8);
				break;
			case R.id.third_hgx_radio:
				bgImagesFragment.setThirdParam((byte) 9);
				break;
			case R.id.third_robomaster_radio:
				bgImagesFragment.setThirdParam((byte) 10);
				break;

			/*** First ***/
			case R.id.first_none_radio:
				bgImagesFragment.setFirstParam((byte) 0);
				break;
			case R.id.first_mime_radio:
				bgImagesFragment.setFirstParam((byte) 1);
				lazyLoaders[3].tryRun();
				break;
			case R.id.first_print_radio:
				bgImagesFragment.setFirstParam((byte) 2);
				lazyLoaders[4].tryRun();
				break;
			case R.id.first_cirno_radio:
				bgImagesFragment.setFirstParam((byte) 3);
				break;
			case R.id.first_complexnumber_radio:
				bgImagesFragment.setFirstParam((byte) 4);
				break;
			case R.id.first_codeofconstraints_radio:
				bgImagesFragment.setFirstParam((byte) 5);
				break;
			case R.id.first_danbo_radio:
				bgImagesFragment.setFirstParam((byte) 6);
				break;
			case R.id.first_doremikko_radio:
				bgImagesFragment.setFirstParam((byte) 7);
				break;
			case R.id.first_falln_radio:
				bgImagesFragment.setFirstParam((byte) 8);
				break;
			case R.id.first_flandre_radio:
				bgImagesFragment.setFirstParam((byte) 9);
				break;
			}
		}
	};
	private int[][] penColorCache = null;
	final int[] stylingSelections = { 0, 0, 0 };

	public RelativeLayout rootLayout;
	private int selectedItemIndex = -1, selectedItemType = -1;

	/**
	 * Currently shown tool panel, or null.
	 */
	View toolPanel;

	/**
	 * Maps the size radios to indices 0-2 into selectEraserSize's width table, then closes the
	 * panel; for example, middle gives index 1 and width 10.
	 */
	private final RadioGroup.OnCheckedChangeListener eraserSizeListener = new RadioGroup.OnCheckedChangeListener() {

		public void onCheckedChanged(RadioGroup group, int checkedId) {
			int i = -1;
			switch (checkedId) {
			case R.id.eraser_large_radio:
				i = 2;
				break;

			case R.id.eraser_middle_radio:
				i = 1;
				break;

			case R.id.eraser_small_radio:
				i = 0;
				break;
			}
			selectEraserSize(i);
			hideToolPanel();
		}
	};
	/**
	 * Looked up from the fragment manager in onCreate; it supplies the background bitmap, the
	 * styling parameters and the value checkFinishPrompt tests.
	 */
	PaintBGImagesFragment bgImagesFragment;
	/**
	 * Read from this activity's PRI_QUALITY meta-data and passed on to saveForPrint.
	 */
	private int priQuality;
	private SensorManager sensorManager;
	private SharedPreferences defaultPrefs, paintCache;

	/**
	 * @param v
	 *            {@link TableRadioGroup}、{@link RadioGroup}から選択されてる{@link RadioButton}のインデックスを返す。
	 * @return 指定したRadio内部のラジオボタンで選択されているものの全体からのインデックス。見つからない場合は-1。<br>
	 *         例:1列に最大3個表示される{@link TableRadioGroup}で2行目のインデックス0が選択されていたら返り値は3。
	 */
	private int indexOfChecked(View v) {
		// The index counts every button across all rows in order, so it keeps growing from row to
		// row rather than restarting at 0. It returns -1 when no button is checked.
		if (v instanceof TableRadioGroup) {
			TableRadioGroup radioGroup = (TableRadioGroup) v;
			int index = 0;
			int num = radioGroup.getChildCount();
			for (int i = 0; i < num; i++) {
				TableRow row = (TableRow) radioGroup.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++, index++) {
					RadioButton radio = (RadioButton) row.getChildAt(j);
					if (radio.isChecked()) {
						return index;
					}
				}
			}
		} else if (v instanceof RadioGroup) {
			RadioGroup radioGroup = (RadioGroup) v;
			// When nothing is checked the id is -1, findViewById finds no view, and indexOfChild
			// yields -1. The result is a child position, which matches the radio index only when
			// every child is a RadioButton.
			return radioGroup.indexOfChild(findViewById(radioGroup
					.getCheckedRadioButtonId()));
		} else {
			Log.w(Thread.currentThread().getStackTrace()[0].getMethodName(),
					"Illegal argument!!");
		}
		return -1;
	}

	/**
	 * Adds one RadioButton per font item and loads each typeface through a BackWorker. A typeface
	 * applies to the sample text only if its button is still checked when loading finishes, so the
	 * sample text matches the selection whichever finishes first.
	 */
	private void populateFontItems(final EditText sampleText) {
		RadioGroup items = (RadioGroup) findViewById(R.id.font_type_group);

		items.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked id may not match a child; that case is logged and ignored.
				View cb = group.findViewById(checkedId);
				if (cb == null) {
					Log.w("onCheckedChanged", "RadioGroup.findViewById("
							+ checkedId + ") is null");
					return;
				}
				Object tag = cb.getTag();
				if (tag instanceof File) {
					Typeface typeface = Typeface
							.createFromFile((File) tag);
					EditText text = (EditText) findViewById(R.id.typewriter_text);
					text.setTypeface(typeface);
				} else {
					sampleText.setTypeface(Typeface.DEFAULT);
				}
			}
		});
		BackWorker loadTask = new BackWorker(2);
		LayoutInflater inflater = getLayoutInflater();

		List<Item> fontItems = Item.getFontItems();
		if (fontItems != null) {
			RadioGroup.LayoutParams itemParams = new RadioGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every font button shares this one LayoutParams instance.
			itemParams.topMargin = 6;

			int index = 0;
			for (final Item item : fontItems) {
				final RadioButton text = (RadioButton) inflater.inflate(
						R.layout.font_type_button, null, false);
				// Ids start at 0 and follow list order, so a button's id equals its position in
				// the group.
				text.setId(index);
				text.setText(item.name);
				text.setLayoutParams(itemParams);

				final File file = item.getStorageFile(this);
				// The file is kept in the tag because both the checked-change listener and
				// applyTypewriterText read it back to build the typeface.
				text.setTag(file);

				items.addView(text);
				
				// compute produces the Typeface, and onResult receives it to apply it to this
				// item's button.
				loadTask.submit(new Work() {
					public Object compute() {
						return loadTypeface();
					}
					
					public void onResult(Object result) {
						applyTypeface((Typeface) result);
					}
					
					private Typeface loadTypeface(){
						return Typeface.createFromFile(file);
					}
					
					private void applyTypeface(Typeface typeface){
						// A failed load leaves the button in its default typeface.
						if (typeface == null) 
							return;
						
						text.setTypeface(typeface);
						if (text.isChecked()) {
							sampleText.setTypeface(typeface);
						}
					}
				});

				index++;
			}
		}
	}

	/**
	 * Rebuilds the theme radios from scratch, one per Contents with an id equal to its list index,
	 * so onCheckedChanged positions match the list. Icons are decoded through a BackWorker and
	 * attached when each one is ready.
	 */
	private void populateThemes(RadioGroup group, List<Contents> contentsList) {
		group.removeAllViews();
		LayoutInflater inflater = getLayoutInflater();
		BackWorker worker = new BackWorker(2);
		for (int i = 0; i < contentsList.size(); i++) {
			final Contents c = contentsList.get(i);
			final RadioButton radio = (RadioButton)inflater.inflate(
					R.layout.element_tool_theme, group, false);
			radio.setText(c.packName);
			radio.setId(i);
			group.addView(radio, i);
			
			worker.submit(new Work() {
				public Object compute() {
					return createDrawable();
				}
				
				public void onResult(Object result) {
					applyDrawable((Drawable)result);
				}
				
				private Drawable createDrawable(){
					return new BitmapDrawable(getResources(), c.getIcon());
				}
				
				private void applyDrawable(Drawable draw) {
					radio.setCompoundDrawables(null, draw, null, null);
					Drawable[] drawables = radio.getCompoundDrawables();
					for (Drawable drawable : drawables){
						if (drawable != null)
							drawable.setCallback(null);
					}
					// The icon is made square with a side of 64% of the radio's width; for a 150
					// px radio that is 96 x 96.
					Drawable iconDraw = drawables[1]; // Top
					int length = (int) (radio.getWidth() * 0.64f);
					iconDraw.setBounds(0,0,length,length);
					radio.setCompoundDrawables(null, iconDraw, null, null);
				}
			});
		}
	}

	/**
	 * {@link TableRadioGroup}、{@link RadioGroup}内の指定したインデックスのRadioButtonをチェックする。該当するRadioButtonがなく、RadioButtonが2つ以上ある場合は先頭をチェックする。
	 * 
	 * @param group
	 *            {@link TableRadioGroup}か{@link RadioGroup}。
	 * @param number
	 *            全体でのRadioButtonのインデックス(0-index)。
	 * @return チェックがうまくいったかどうか。存在しないRadioButtonのインデックスが指定されたときはfalseが返る。
	 */
	private boolean checkIndex(View group, int number) {
		// Rows are walked in order, subtracting each row's size from number until it falls inside
		// a row. For example, with rows of 3 and number 4, row 0 has no child 4, number drops to
		// 1, and row 1's second button is checked. getChildAt returns null for out-of-range
		// positions, which drives the stepping. If nothing matches and there is more than one
		// button, the first is checked, but false is still returned.
		if (group instanceof TableRadioGroup) {
			TableRadioGroup radios = (TableRadioGroup) group;
			for (int i = 0; i < radios.getChildCount(); i++) {
				TableRow row = (TableRow) radios.getChildAt(i);
				RadioButton but = (RadioButton) row.getChildAt(number);
				if (but != null) {
					but.setChecked(true);
					return true;
				}
				number -= row.getChildCount();
			}

			if (radios.getRadioButtonCount() > 1) {
				checkIndex(group, 0);
			}
		} else if (group instanceof RadioGroup) {
			RadioGroup radios = (RadioGroup) group;
			RadioButton but = (RadioButton) radios.getChildAt(number);
			if (but != null) {
				but.setChecked(true);
				return true;
			} else if (radios.getChildCount() > 1) {
				checkIndex(group, 0);
			}
		}
		return false;
	}

	/**
	 * 画像描画のための拡大率を適用する。
	 * 
	 * @param ratio
	 *            {widthRatio, heightRatio}の形
	 * @return 正しいratioを検出して適用できたら<tt>true</tt>
	 */
	private boolean applyPaperRatio(int[] ratio) {
		// Fits the paper inside drawing_background while keeping the ratio, comparing
		// cross-products so no division is needed. With a 1000x800 background and ratio {4,3},
		// 3000 < 3200, giving 1000x750. With ratio {3,4}, 4000 is not less than 2400, giving
		// 600x800. The integer division truncates.
		if (ratio == null) {
			Log.e("Error",
					"Ratio data not given!! It must be received from the intent extra.");
			return false;
		} else if (ratio.length != 2) {
			Log.e("Error", "ratio.length must be 2!! tips:ratio={width, height}");
			return false;
		}

		View drawingBackground = findViewById(R.id.drawing_background);
		final int paperW = ratio[0], paperH = ratio[1];
		int w,h;
		// Depending on the bigger one
		if (drawingBackground.getWidth() * paperH 
				< drawingBackground.getHeight() * paperW) {
			w = drawingBackground.getWidth();
			h = drawingBackground.getWidth() * paperH / paperW;
		} else {
			w = drawingBackground.getHeight() * paperW / paperH;
			h = drawingBackground.getHeight();
		}
		
		View paper = findViewById(R.id.drawing_paper);
		ViewGroup.LayoutParams bgParam = paper.getLayoutParams();
		bgParam.width = w;
		bgParam.height = h;
		paper.setLayoutParams(bgParam);
		return true;
	}

	/**
	 * {@link #checkIndex(View,int)}のラッパーメソッド。内部的に{@link #findViewById(int)}でViewを取得し、そのViewを
	 * {@link #checkIndex(View,int)}で扱う。
	 * 
	 * @param groupId
	 *            Viewを取得するためのID
	 * @param number
	 *            {@link #checkIndex(View,int)}の仕様を参照。
	 */
	private void selectRadioAt(int groupId, int number) {
		View group = findViewById(groupId);
		checkIndex(group, number);
	}

	/**
	 * @param layoutId
	 *            表示するパネルのlayout ID
	 * @return パネルを新たに表示した場合<tt>true</tt>
	 */
	private boolean showToolPanel(final int layoutId) {
		// The change flags are reset even when no panel is opened, so a click that returns false
		// still discards unapplied seek bar or toggle changes.
		settingsChanged = false;
		stampChanged = false;
		if (toolPanel != null && toolPanel.isEnabled())
			return false; 

		toolPanel = getLayoutInflater().inflate(layoutId, rootLayout, false);
		toolPanel.setOnTouchListener(this);
		// The layout id doubles as the view id, so hideToolPanel and onCheckedChanged can tell
		// which panel is showing by switching on it.
		toolPanel.setId(layoutId);
		int width = ViewGroup.LayoutParams.MATCH_PARENT;

		RelativeLayout.LayoutParams layoutParam;
		// The eraser panel hugs the bottom-right corner. A transparent child the size of the
		// eraser button is appended last; touching it selects the smallest eraser and closes the
		// panel.
		if (layoutId == R.layout.doodle_setting_eraser) {
			layoutParam = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			RelativeLayout transparentCanceller = new RelativeLayout(this);
			transparentCanceller.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					selectEraserSize(0);
					return hideToolPanel();
				}
			});
			View eraserButton = findViewById(R.id.eraser_0);
			transparentCanceller.setLayoutParams(new ViewGroup.LayoutParams(eraserButton.getWidth(), eraserButton.getHeight()));
			ViewGroup panelGroup = (ViewGroup) toolPanel;
			panelGroup.addView(transparentCanceller, panelGroup.getChildCount());
		} else {
			layoutParam = new RelativeLayout.LayoutParams(width,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}

		rootLayout.addView(toolPanel, layoutParam);
		// The panel's sounds play lazily: slot 0 or 1 when the slide-in ends, and the eraser slide
		// sound when its animation starts.
		final Animation animIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_x_down_in);
		animIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Start loading tasks after showing up

				switch (layoutId) {
				case R.layout.doodle_setting_crcr:
				case R.layout.doodle_setting_pen:
				case R.layout.doodle_setting_stamps:
				case R.layout.doodle_setting_themes:
					lazyLoaders[0].tryRun();
					break;
				case R.layout.doodle_setting_layer:
					lazyLoaders[1].tryRun();
					break;
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				switch (layoutId) {
				case R.layout.doodle_setting_eraser:
					effectPlayer.playResource(R.raw.eraser_slide);
					break;
				}
			}
		});
		toolPanel.startAnimation(animIn);

		// These lookups go through the activity's findViewById, so they find the panel's views
		// only because addView has already placed the panel in rootLayout.
		switch (layoutId) {
		case R.layout.doodle_setting_themes: {
			List<Contents> contentsList = Contents.findWithResources();
			ThemeToolAdapter adapter = new ThemeToolAdapter(this, contentsList);
			GridView grid = (GridView) findViewById(R.id.tool_grid);
			grid.setOnItemClickListener(this);
			grid.setAdapter(adapter);

			RadioGroup group = (RadioGroup) findViewById(R.id.tool_radio_group);
			populateThemes(group, contentsList);
			group.setOnCheckedChangeListener(this);
			// The count check skips restoring when the stored index is beyond the buttons, which
			// avoids checkIndex falling back to the first button.
			if (group.getChildCount() > selectedIndices[0])
				checkIndex(group, selectedIndices[0]);
			scrollStyleTo(selectedIndices[0]);
			break;
		}
		case R.layout.doodle_setting_pen: {
			PenAdapter adapter = new PenAdapter(this);
			// penColorCache is built once per activity from seven color arrays, with missing
			// entries read as 0. Each adapter then gets the rows by index, and relateGroup pairs a
			// first number with array indices; for example, 1 goes with grey (1) and red (2).
			if (penColorCache == null) { // Build the color table only once
				int[] arrayRes = { R.array.pens_color_blue, // 0
						R.array.pens_color_grey, R.array.pens_color_red, // 2
						R.array.pens_color_green,
						R.array.pens_color_perpendicular, // 4
						R.array.pens_color_orange, R.array.pens_color_brown // 6
				};

				penColorCache = new int[arrayRes.length][];
				for (int i = 0; i < arrayRes.length; i++) {
					TypedArray colors = getResources().obtainTypedArray(
							arrayRes[i]);
					penColorCache[i] = new int[colors.length()];
					for (int j = 0; j < penColorCache[i].length; j++) {
						penColorCache[i][j] = colors.getColor(j, 0);
					}
					colors.recycle();
				}
			}
			for (int i = 0; i < penColorCache.length; i++) {
				adapter.putIdArray(penColorCache[i], i);
			}
			adapter.relateGroup(0, 0);
			adapter.relateGroup(1, 1, 2);
			adapter.relateGroup(2, 3, 4);
			adapter.relateGroup(3, 5);
			adapter.relateGroup(4, 6);
			GridView grid = (GridView) findViewById(R.id.tool_grid);
			grid.setOnItemClickListener(this);
			grid.setAdapter(adapter);
			RadioGroup group = (RadioGroup) findViewById(R.id.tool_radio_group);
			group.setOnCheckedChangeListener(this);
			if (group.getChildCount() > selectedIndices[1])
				checkIndex(group, selectedIndices[1]);

			// Always restore last size settings.
			sizeSeekBar = (SeekBar) findViewById(R.id.seekbar);
			// The seek bar range is 0-100 and it starts from the saved pen progress, or 40 on
			// first use; hideToolPanel writes the value back.
			sizeSeekBar.setMax(100);
			sizeSeekBar.setOnSeekBarChangeListener(this);
			sizeSeekBar.setProgress(defaultPrefs.getInt(
					"pen_seekbar_progress", 40));
			break;
		}
		case R.layout.doodle_setting_eraser: {
			RadioGroup group = (RadioGroup) findViewById(R.id.eraser_radio_group);
			group.setOnCheckedChangeListener(eraserSizeListener);
			break;
		}

		case R.layout.doodle_setting_typewriter: {
			final EditText sampleText = (EditText) findViewById(R.id.typewriter_text);
			// The last typed text is restored from the default preferences, where hideToolPanel
			// stores it.
			String lastText = defaultPrefs.getString(
					"typewriter_text", null);
			if (lastText != null)
				sampleText.setText(lastText);
			// Hide the keyboard when the text loses focus.
			sampleText.setOnFocusChangeListener(this);

			populateFontItems(sampleText);
			selectRadioAt(R.id.font_type_group, selectedIndices[5]);
			selectRadioAt(R.id.font_color_radio, selectedIndices[6]);
			sizeSeekBar = (SeekBar) findViewById(R.id.seekbar);
			sizeSeekBar.setMax(100);
			sizeSeekBar.setOnSeekBarChangeListener(this);
			sizeSeekBar.setProgress(defaultPrefs.getInt(
					"font_seekbar_progress", 40));

			View yes = findViewById(R.id.typewriter_done);
			yes.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The panel closes only when applying succeeds; empty text shows a dialog and
					// leaves the panel open for editing.
					if (toolPanel != null && applyTypewriterText()) {
						hideToolPanel();
					}
				}
			});

			View no = findViewById(R.id.typewriter_cancel);
			no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (toolPanel != null)
						hideToolPanel();
				}
			});
			break;
		}
		case R.layout.doodle_setting_crcr: {
			CrcrAdapter adapter = new CrcrAdapter(this);
			GridView grid = (GridView) findViewById(R.id.tool_grid);
			grid.setOnItemClickListener(this);
			grid.setAdapter(adapter);
			RadioGroup group = (RadioGroup) findViewById(R.id.tool_radio_group);
			group.setOnCheckedChangeListener(this);
			if (group.getChildCount() > selectedIndices[3])
				checkIndex(group, selectedIndices[3]);
			break;
		}
		case R.layout.doodle_setting_stamps: {
			StampAdapter adapter = new StampAdapter(this);
			GridView grid = (GridView) findViewById(R.id.tool_grid);
			grid.setOnItemClickListener(this);
			grid.setAdapter(adapter);
			// Always restore last settings.
			RadioGroup group = (RadioGroup) findViewById(R.id.tool_radio_group);
			group.setOnCheckedChangeListener(this);
			if (group.getChildCount() > selectedIndices[2])
				checkIndex(group, selectedIndices[2]);

			stampToggle = (ToggleButton) findViewById(R.id.stamp_toggle);
			stampToggle.setOnCheckedChangeListener(this);
			stampToggle.setChecked(stampChecked);

			scrollStyleTo(selectedIndices[2]);
			break;
		}
		case R.layout.doodle_setting_layer:
			RadioGroup group = (RadioGroup) findViewById(R.id.tool_radio_group);
			group.setOnCheckedChangeListener(this);
			if (group.getChildCount() > selectedIndices[4])
				checkIndex(group, selectedIndices[4]);

			// Each flipper page is either the RadioGroup itself or a layout holding
			// second_modifier_group. The saved selection for page i is restored before the
			// listener is attached, so restoring does not trigger parameter changes or sounds.
			BetterViewFlipper flipper = (BetterViewFlipper) findViewById(R.id.style_flipper);
			for (int i = 0; i < flipper.getChildCount(); i++) {
				View child = flipper.getChildAt(i);
				if (!(child instanceof RadioGroup)) {
					child = flipper.getChildAt(i).findViewById(
							R.id.second_modifier_group);
				}
				RadioGroup radio = (RadioGroup) child;
				if (radio == null) {
					Log.e("Illegal", "RadioGroup not found in styling flipper ["
							+ i + "]");
					break;
				}
				checkIndex(radio, stylingSelections[i]);
				radio.setOnCheckedChangeListener(stylingListener);
			}

			// Start threads only once
			if (!stylingLoadStarted) {
				stylingLoadStarted = true;
				stylingLoaderThread.start();
			}
			// Runs each time the styling panel opens: it shows a toast or, once per activity
			// instance, the completion dialog.
			checkFinishPrompt();
			break;
		}
		return true;
	}

	/**
	 * Scrolls so the item at position is centred, assuming equal widths and waiting for layout so
	 * that the widths are known. With a 900 px group of 9 items (100 each), position 4 and a 300
	 * px scroller, x = 400 - 150 + 50 = 300. The listener removes itself after the first pass.
	 */
	private void scrollStyleTo(final int position) {
		final HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.scroller_style);

		final RadioGroup strList = (RadioGroup) findViewById(R.id.tool_radio_group);
		final ViewTreeObserver observer = strList.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				int totalW = strList.getWidth() / strList.getChildCount();
				int wantsX = position * totalW - (scroller.getWidth() / 2) + totalW / 2;
				scroller.scrollTo(wantsX, 0);
				observer.removeGlobalOnLayoutListener(this);
			}
		});
	}

	/**
	 * The index picks widths 5, 10 or 20. toolMode becomes -1, so hideToolPanel will not rebuild a
	 * pen or stamp tool over the eraser.
	 */
	private boolean selectEraserSize(final int which) {
		drawingView.setDrawTool(null);
		EraserII eraser = new EraserII(drawingView);
		int[] penSizes = { 5, 10, 20 };
		eraser.getPaint().setStrokeWidth(penSizes[which]);
		drawingView.setDrawTool(eraser);
		toolMode = -1;
		return true;
	}

	private int findCheckedIndex(int groupId) {
		return indexOfChecked(findViewById(groupId));
	}

	/**
	 * Each Lazy reads bufferIds only when it runs, so it plays whatever id the loader thread has
	 * stored by then. The slot is copied into a final local for the anonymous class.
	 */
	private void buildLazyLoaders() {
		for (int bufferSlot = 0; bufferSlot < lazyLoaders.length; bufferSlot++) {
			final int cacheSlot = bufferSlot;
			lazyLoaders[bufferSlot] = (new Lazy(new Runnable() {
				public void run() {
					voicePlayer.playResource(bufferIds[cacheSlot]);
				}
			})).configure(Lazy.Policy.STABLE_LAZY, 7);
		}
	}

	/**
	 * Calls the superclass directly because this class's finish() only opens the exit dialog.
	 */
	private void finishWithoutAsking() {
		super.finish();
	}
	
	/**
	 * A positive value from getPriIndex gives a pluralised toast using that count. Otherwise the
	 * confirmation dialog appears, at most once per activity instance.
	 */
	private void checkFinishPrompt() {
		final int pri = bgImagesFragment.getPriIndex();
		if (pri > 0) {
			String text = getResources().getQuantityString(
					R.plurals.prompt_very_good, pri, pri);
			MyToast.createFromText(this, text, Toast.LENGTH_SHORT)
					.show();
		} else if (!confirmShown) {
			confirmShown  = true;
			showConfirmDialog();
		}
	}

	/**
	 * If tool panel is present, it will be dismissed. The opposite animation of {@link #showToolPanel(int)} is played.
	 * 
	 * @return <tt>true</tt> if tool panel was actually present and deleted.
	 */
	final boolean hideToolPanel() {
		// Before animating out, the panel's choices are copied into selectedIndices,
		// stylingSelections or the preferences according to the panel id. Some tools are also
		// rebuilt when settings changed while that tool was active.
		if (toolPanel == null)
			return false;

		final int viewId = toolPanel.getId();
		switch (viewId) {
		case R.layout.doodle_setting_crcr:
			selectedIndices[3] = findCheckedIndex(R.id.tool_radio_group);
			stampToggle = null;
			break;

		case R.layout.doodle_setting_typewriter: {
			int current = sizeSeekBar.getProgress();
			EditText text = (EditText) findViewById(R.id.typewriter_text);
			String toStore = text.getText().toString();

			defaultPrefs.edit().putInt("font_seekbar_progress", current)
					.putString("typewriter_text", toStore).commit();

			selectedIndices[5] = findCheckedIndex(R.id.font_type_group);
			selectedIndices[6] = findCheckedIndex(R.id.font_color_radio);

			// Reapplies the text only when the seek bar moved and the typewriter is the current
			// tool, so a size change takes effect without pressing done.
			if (settingsChanged && toolMode == 2)
				applyTypewriterText();

			sizeSeekBar = null;
			break;
		}
		case R.layout.doodle_setting_themes:
			selectedIndices[0] = findCheckedIndex(R.id.tool_radio_group);
			break;
		case R.layout.doodle_setting_pen: {
			selectedIndices[1] = findCheckedIndex(R.id.tool_radio_group);
			int current = sizeSeekBar.getProgress();
			defaultPrefs.edit().putInt("pen_seekbar_progress", current)
					.commit();

			// Rebuilds the pen at the new size from the type and item recorded by the last
			// onItemClick, and only when the pen is the active tool.
			if (settingsChanged && toolMode == 1) {
				GridView grid = (GridView) findViewById(R.id.tool_grid);
				Adapter a = grid.getAdapter();
				if (a instanceof PenAdapter) {
					PenAdapter p = (PenAdapter) a;
					p.setZoomLevel(current, 100);
					drawingView.setDrawTool(null);
					p.setSelectedIndex(selectedItemType);
					TouchDrawToolAbstract tool = p.createToolAt(selectedItemIndex, drawingView);
					if (tool != null) {
						drawingView.setDrawTool(tool);
					}
				}
			}
			sizeSeekBar = null;
			break;
		}
		case R.layout.doodle_setting_stamps: {
			selectedIndices[2] = findCheckedIndex(R.id.tool_radio_group);

			// As with the pen, the stamp tool is rebuilt only when the toggle changed while a
			// stamp was active, using the saved type and item.
			if (stampChanged && toolMode == 3) {
				GridView grid = (GridView) findViewById(R.id.tool_grid);
				Adapter a = grid.getAdapter();
				if (a instanceof StampAdapter) {
					StampAdapter s = (StampAdapter) a;
					s.setRepeatStamp(stampToggle.isChecked());
					drawingView.setDrawTool(null);
					s.setSelectedIndex(selectedItemType);
					TouchDrawToolAbstract tool = s.createToolAt(selectedItemIndex, drawingView);
					if (tool != null) {
						drawingView.setDrawTool(tool);
					}
				}
			}
			break;
		}
		case R.layout.doodle_setting_layer:
			selectedIndices[4] = findCheckedIndex(R.id.tool_radio_group);
			// Distribute indices to each group in the stylingSelections
			ViewGroup styleRoot = (ViewGroup) findViewById(R.id.style_flipper);
			// Taking the minimum keeps the loop within both the array and the flipper's pages.
			int groupCount = Math.min(stylingSelections.length,
					styleRoot.getChildCount());

			for (int position = 0; position < groupCount; position++) {
				View group = styleRoot.getChildAt(position);
				if (position == 2)
					group = ((ViewGroup) group).getChildAt(0); // Third is
																// nested
				stylingSelections[position] = indexOfChecked(group);
			}

			break;

		default:
			break;
		}

		// toolPanel is cleared at once so a new panel can open while the old one is still sliding
		// out; the old view is removed only when its animation ends.
		final View victim = toolPanel;
		toolPanel = null;
		Animation animOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_x_down_out);
		animOut.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				victim.setVisibility(View.GONE);
				rootLayout.removeView(victim);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				switch (viewId) {
				case R.layout.doodle_setting_eraser:
					effectPlayer.playResource(R.raw.paint_slide);
					break;
				}
			}
		});
		victim.startAnimation(animOut);
		return true;
	}

	/**
	 * Draws the user's strokes onto the background bitmap, stretched to its size. For example, a
	 * 600x800 drawing on a 1200x1600 background is scaled by 2 on both axes. With no drawing, the
	 * background is returned unchanged.
	 */
	private Bitmap renderCanvasBitmap() {
		Bitmap basis = bgImagesFragment.buildBitmap();
		Canvas canvas = new Canvas(basis);
		Bitmap draw = drawingView.getDrawingBitmap();
		if (draw != null) {
			Matrix ratio = new Matrix();
			ratio.postScale((float) canvas.getWidth() / draw.getWidth(),
					(float) canvas.getHeight() / draw.getHeight());
			canvas.drawBitmap(draw, ratio, null);
		}
		return basis;
	}

	/**
	 * 現在選択されているテキストを描画する。<br>
	 * テキストが空の場合はダイアログを表示してfalseを返す。
	 * 
	 * @return 正常に終わればtrue
	 */
	final boolean applyTypewriterText() {
		// Builds a two-layer text tool: a stroked outline whose width is 1.5 times the rate, and a
		// filled text whose size is 10 times the rate. The outline is listed before the fill in a
		// RichPaint. At progress 40 the rate is 2^(-0.4), about 0.76, which gives a text size of
		// about 7.6. The color radio index selects both the fill and the border color, with black
		// and white used when the arrays have no entry there.
		EditText text = (EditText) findViewById(R.id.typewriter_text);
		String raw = text.getText().toString();
		if (raw.equals("")) {
			// Drop dialog and exit
			showEmptyTextDialog();
			return false;
		}
		if (sizeSeekBar == null)
			return false;
		int current = sizeSeekBar.getProgress();
		float rate = (float) Math.pow(2.0, (current - 50.0) / 25.0); // scale 2^((x -
																// 50) / 25);
														// {(0, 0.25), (50,
														// 1), (100, 4)}
		Paint basic = new Paint();
		basic.setTextAlign(Paint.Align.RIGHT);
		basic.setTextSize(10 * rate);
		basic.setAntiAlias(true);
		Paint outLiner = new Paint(basic);
		outLiner.setStyle(Paint.Style.STROKE);
		outLiner.setStrokeWidth(1.5f * rate);
		int color = findCheckedIndex(R.id.font_color_radio);
		if (color < 0)
			return false;

		TypedArray surface = getResources().obtainTypedArray(
				R.array.typewriter_colors_surface);
		int colored = surface.getColor(color, Color.BLACK);
		basic.setColor(colored);
		surface.recycle();

		surface = getResources().obtainTypedArray(
				R.array.typewriter_colors_border);
		int border = surface.getColor(color, Color.WHITE);
		outLiner.setColor(border);
		surface.recycle();

		RadioGroup fontGroup = (RadioGroup) findViewById(R.id.font_type_group);
		View cb = fontGroup.findViewById(fontGroup.getCheckedRadioButtonId());
		if (cb != null) {
			Object tag = cb.getTag();
			if (tag instanceof File) {
				Typeface typeface = Typeface
						.createFromFile((File) tag);
				basic.setTypeface(typeface);
				outLiner.setTypeface(typeface);
			}
		}

		drawingView.setDrawTool(null);
		Typewriter primary = new Typewriter(drawingView);
		primary.setPaint(basic);
		primary.setText(raw);
		Typewriter outline = new Typewriter(drawingView);
		outline.setPaint(outLiner);
		outline.setText(raw);
		RichPaint style = new RichPaint(drawingView);
		style.addTools(new TouchDrawToolAbstract[] { outline, primary });
		drawingView.setDrawTool(style);
		// Marks the typewriter as the active tool and clears the pending change, so hideToolPanel
		// does not apply the text again.
		toolMode = 2;
		settingsChanged = false;
		return true;
	}

	private void showExitDialog() {
		MyDialogFragment.newInstance(true).setMessage(R.string.dialog_editor_exit)
				.setListener(0, this).show(getSupportFragmentManager());
	}

	private void showSaveDialog() {
		MyDialogFragment.newInstance(true).setMessage(R.string.dialog_editor_save)
				.setListener(1, this).show(getSupportFragmentManager());
	}

	private void showClearDialog() {
		MyDialogFragment.newInstance(true).setMessage(R.string.dialog_editor_clear)
				.setListener(2, this).show(getSupportFragmentManager());
	}

	private void showEmptyTextDialog() {
		MyDialogFragment.newInstanceWithMode(2)
				.setMessage(R.string.dialog_typewriter_empty)
				.show(getSupportFragmentManager());
	}

	private void showConfirmDialog() {
		MyDialogFragment.newInstance(true)
				.setMessage(R.string.dialog_doodle_complete)
				.setPositiveLabel(R.string.data_confirm_okay)
				.setNegativeLabel(R.string.data_confirm_nay).setListener(3, this)
				.show(getSupportFragmentManager());
	}

	/**
	 * Only result 2 acts. Dialog 0 exits, 1 renders and hands the image to the save or sign-up
	 * screen depending on login, 2 clears the canvas, and 3, the completion confirmation, leads on
	 * to the exit dialog.
	 */
	@Override
	public void onDialogResult(int id, int result) {
		if (result == 2) {
			switch (id) {
			case 0: // exit
				finishWithoutAsking();
				break;
			case 1: { // save
				Bitmap image = renderCanvasBitmap();
				if (UserInfo.isLoggedIn(this)) {
					Intent intent = new Intent(getApplicationContext(),
							SaveActivity.class);
					PrintClubUtility.saveForPrint(image, priQuality, intent, this);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getApplicationContext(),
							SignUpActivity.class);
					PrintClubUtility.saveForPrint(image, priQuality, intent, this);
					startActivity(intent);
				}
				break;
			}
			case 2: // clear
				drawingView.pushCommand(Command.CLEAR_ALL);
				break;
			case 3: // complete
				showExitDialog();
				break;
			}
		}
	}

	/******************************************************************************************************************************
	 * Listeners
	 *****************************************************************************************************************************/

	public void saveClicked(Button button) {
		showSaveDialog();
		lazyLoaders[2].tryRun();
	}

	/**
	 * An open panel is closed and the whole gesture is reported as handled. With no panel, each
	 * ACTION_DOWN resets the flag so normal drawing resumes.
	 */
	@Override
	public boolean intercepts(MotionEvent event) {
		if (toolPanel != null) {
			touchHandled = hideToolPanel();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN)
			touchHandled = false;
		return touchHandled;
	}

	public void showTutorialClicked(Button tutorial) {
		hideToolPanel();
		bgImagesFragment.showTutorial();
	}

	public void themeClicked(Button theme) {
		// Picks one of three panels: the theme list when any contents exist, otherwise a no-items
		// panel for logged-in users or a login prompt.
		if (Contents.findWithResources().isEmpty()) {
			if (UserInfo.isLoggedIn(this)) {
				// No downloaded item
				showToolPanel(R.layout.doodle_setting_theme_none);
			} else {
				// Not logged in
				showToolPanel(R.layout.doodle_setting_theme_not_logged_in);
			}
		} else {
			showToolPanel(R.layout.doodle_setting_themes);
		}
	}

	public void stylingClicked(Button styling) {
		showToolPanel(R.layout.doodle_setting_layer);
	}

	public void penClicked(Button pen) {
		showToolPanel(R.layout.doodle_setting_pen);
	}

	public void stampClicked(Button stamp) {
		showToolPanel(R.layout.doodle_setting_stamps);
	}

	/**
	 * Any call to finish() asks first; the real finish happens only through finishWithoutAsking
	 * after the exit dialog is confirmed.
	 */
	@Override
	public void finish() {
		showExitDialog();
	}

	public void crcrClicked(Button crcr) {
		showToolPanel(R.layout.doodle_setting_crcr);
	}

	public void typewriterClicked(Button typewriter) {
		showToolPanel(R.layout.doodle_setting_typewriter);
	}

	public void eraserClicked(Button erase) {
		showToolPanel(R.layout.doodle_setting_eraser);
	}

	public void undoClicked(Button undo) {
		drawingView.pushCommand(Command.UNDO);
	}

	public void redoClicked(Button redo) {
		drawingView.pushCommand(Command.REDO);
	}

	public void clearClicked(Button clear) {
		showClearDialog();
	}

	/**
	 * Records the toggle state so it survives the panel being closed, and marks it changed so
	 * hideToolPanel rebuilds an active stamp.
	 */
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		switch (button.getId()) {
		case R.id.stamp_toggle:
			stampChecked = isChecked;
			stampChanged = true;
			break;
		}
	}

	/**
	 * Uses the checked button's position rather than checkedId and dispatches by the showing
	 * panel's id. For the pen, stamp and crcr panels the position selects a page of the grid
	 * adapter.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int position = indexOfChecked(group);
		if (toolPanel == null || position == -1)
			return;
		switch (toolPanel.getId()) {
		case R.layout.doodle_setting_crcr:
			GridView crcr = (GridView) findViewById(R.id.tool_grid);
			((CrcrAdapter) crcr.getAdapter()).setSelectedIndex(position);
			break;
		case R.layout.doodle_setting_pen:
			GridView grid = (GridView) findViewById(R.id.tool_grid);
			((PenAdapter) grid.getAdapter()).setSelectedIndex(position);
			break;
		case R.layout.doodle_setting_stamps:
			GridView stamps = (GridView) findViewById(R.id.tool_grid);
			((StampAdapter) stamps.getAdapter()).setSelectedIndex(position);
			break;
		case R.layout.doodle_setting_layer: {
			BetterViewFlipper flipper = (BetterViewFlipper) findViewById(R.id.style_flipper);
			int currentIndex = flipper.getDisplayedChild();
			// Sound 7 plays when returning to page 0 from another page, and sound 8 on every
			// switch to page 1.
			flipper.flipTo(position);
			// Lazy load resources when changed
			if (currentIndex != 0 && position == 0)
				lazyLoaders[7].tryRun();
			else if (position == 1)
				lazyLoaders[8].tryRun();
			break;
		}
		case R.layout.doodle_setting_themes:
			ThemeToolAdapter adapter = (ThemeToolAdapter) ((GridView) findViewById(R.id.tool_grid))
					.getAdapter();
			adapter.setSelectedIndex(position);
			TextView copyright = (TextView) findViewById(R.id.theme_copyright);
			Contents contents = adapter.getSelectedContents();
			copyright.setText(contents.packName + '\t' + '<' + contents.copyright
					+ '>');
			break;
		}
	}

	/***** Lifecycle *****/

	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the views are injected before drawingView is used, and
		// buildLazyLoaders runs before any click can call tryRun.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.doodle_main_container);
		ButterKnife.inject(this);
		
		playBgm(R.raw.battle_god);

		bgImagesFragment = (PaintBGImagesFragment) getSupportFragmentManager()
				.findFragmentById(R.id.doodle_background_images);

		ActivityInfo thisInfo = null;
		try {
			thisInfo = getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// PRI_QUALITY comes from this activity's manifest meta-data.
		priQuality = thisInfo.metaData.getInt("PRI_QUALITY");

		voiceLoaderThread.start();
		resourceLoaderThread.start();

		// Prepare stuffs invoked later
		buildLazyLoaders();

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		paintCache = getSharedPreferences("paint_cache", 0);

		try {
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_ACTIVITIES).versionName;

			String oldVersionName = paintCache.getString("version_name",
					"0");
			// The paint_cache preferences are wiped whenever the stored version name differs from
			// the installed one, including on first run when "0" is read.
			if (!oldVersionName.equals(versionName)) {
				paintCache.edit().clear()
						.putString("version_name", versionName).commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		
		// Gives the drawing view the effect player and routes its touches through intercepts.
		drawingView.setup(effectPlayer);
		drawingView.setOnInterceptTouchListener(this);
	}

	protected void onDestroy() {
		super.onDestroy();

		File drawingFile = new File(getFilesDir(), "user_drawing");
		// Removes the saved-state drawing file once the activity is left for good; a recreated
		// activity still reads it back in onRestoreInstanceState.
		if (isFinishing() && drawingFile.isFile()) {
			drawingFile.delete();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Clears the current tool and then, for pen or stamp adapters, applies the seek bar size or
	 * the repeat toggle before creating the tool. A missing seek bar or toggle means the panel is
	 * being torn down, so no tool is made and the panel stays open. Any other tool adapter sets
	 * toolMode to -1.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (toolPanel == null)
			return;

		drawingView.setDrawTool(null);
		boolean illegalState = false;
		Adapter a = parent.getAdapter();
		TouchDrawToolAbstract tool = null;
		if (a instanceof DrawToolAdapterAbstract) {
			DrawToolAdapterAbstract tools = (DrawToolAdapterAbstract) a;
			if (a instanceof PenAdapter) {
				PenAdapter pen = (PenAdapter) tools;
				if (sizeSeekBar == null)
					illegalState = true;
				else {
					int current = sizeSeekBar.getProgress();
					pen.setZoomLevel(current, 100);
					toolMode = 1;
				}
				settingsChanged = false;
			} else if (a instanceof StampAdapter) {
				StampAdapter s = (StampAdapter) tools;
				if (stampToggle == null)
					illegalState = true;
				else {
					s.setRepeatStamp(stampToggle.isChecked());
					toolMode = 3;
				}
				stampChanged = false;
			} else {
				toolMode = -1;
			}

			if (toolMode != -1) {
				// The type and item are kept so that hideToolPanel can rebuild the same tool after
				// a size or toggle change.
				selectedItemType = tools.getSelectedIndex();
				selectedItemIndex = tools.getPositionFromView(view);
			}
			
			if (illegalState) {
				Log.w("Naughty user click",
						"Items might have clicked in the middle of removing a view");
			} else {
				tool = tools.createToolForView(view, drawingView);
			}
		}
		if (tool != null) {
			drawingView.setDrawTool(tool);
			hideToolPanel();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open panel instead of going through finish().
		if (keyCode == KeyEvent.KEYCODE_BACK && toolPanel != null) {
			return hideToolPanel();
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onPause() {
		super.onPause();

		// Pairs with onResume, which registers drawingView for every sensor at the normal rate.
		sensorManager.unregisterListener(drawingView);
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekbar:
			// Only the shared size seek bar marks settings as changed; other seek bars are
			// ignored.
			settingsChanged = true;
			break;
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Loads the PNG written by onSaveInstanceState into the canvas and deletes the file once
		// it has been read.
		if (savedInstanceState.getBoolean("is_saved_drawing")) {
			InputStream ifs;
			try {
				ifs = openFileInput("user_drawing");
				Bitmap bitmap = BitmapFactory.decodeStream(ifs);
				drawingView.loadBitmap(bitmap);
				ifs.close();
				File drawingFile = new File(getFilesDir(), "user_drawing");
				drawingFile.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected void onResume() {
		super.onResume();

		for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			sensorManager.registerListener(drawingView, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Bitmap bitmap = drawingView.getDrawingBitmap();
		if (bitmap != null) {
			OutputStream ofs;
			try {
				ofs = openFileOutput("user_drawing", MODE_PRIVATE);
				// PNG is lossless, so the quality argument has no effect. If writing fails the
				// flag is never set and reads back as false.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, ofs);
				ofs.close();
				outState.putBoolean("is_saved_drawing", true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			outState.putBoolean("is_saved_drawing", false);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		}
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
		switch (seekBar.getId()) {
		}
	}

	/**
	 * Returning true keeps touches on the panel from reaching the canvas beneath it.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Consume touches on the tool panel.
		return true;
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (toolPanel != null)
			return hideToolPanel();
		else
			return super.onTouchEvent(event);
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus first arrives after layout, when drawing_background has real sizes. Resizing is
		// retried on each focus change until it succeeds.
		if (!ratioApplied) {
			Intent i = getIntent();
			int[] ratio = i.getIntArrayExtra("extra_key_pri_ratio");
			boolean result = applyPaperRatio(ratio);
			if (result)
				ratioApplied = true;
		}
	}

	/**
	 * Go to shopping website.
	 * 
	 * @param view
	 *            not used.
	 */
	public void sideTripToShop(View view) {
		// Closes any open panel before leaving so it is not left on screen, then opens the shop
		// page with global navigation hidden.
		hideToolPanel();
		Intent intent = new Intent(this.getApplicationContext(),
				WebContentsActivity.class);
		intent.putExtra("url", CoCoprinURL.shopUrl())
				.putExtra("hide_global_navi", true);
		startActivity(intent);
	}

}
