/*
 * Runs the frame picker: a slide-up panel with one tab per frame type across the basic, theme and
 * no frame adapters, a grid of the checked tab's frames, and a full-screen preview in an
 * ImageSwitcher with a MaskView over it. The constructor starts all three adapters, and finishInit
 * then restores any saved tab and position and loads the first preview. GroupPointer maps a global
 * tab index to an adapter and a type index inside it. prepareItem must select that type before the
 * adapter's count or items are read. The preview moves by grid taps or swipes.
 */
package com.zenlalio.cocoprin.function.take.palette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.zenlalio.cocoprin.R;
import com.zenlalio.cocoprin.function.take.MaskView;
import com.zenlalio.cocoprin.function.take.adapter.BasicFrameAdapter;
import com.zenlalio.cocoprin.function.take.adapter.IPriFrameAdapter;
import com.zenlalio.cocoprin.function.take.adapter.NoFrameAdapter;
import com.zenlalio.cocoprin.function.take.adapter.PriFrameAdapterAbstract;
import com.zenlalio.cocoprin.function.take.adapter.ThemeFrameAdapter;
import com.zenlalio.cocoprin.util.BackWorker;
import com.zenlalio.cocoprin.util.BackWorker.Work;

public class FramePaletteManager implements View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, ViewSwitcher.ViewFactory, IHeavyInit, IPaletteManager, IPriFrameManifester, IRemotePallete, Restorable {
    /**
     * Inflated on the first show and reused after that; it stays null until then, and
     * scrollTabToCurrent, onCheckedChanged and onItemClick all look views up in it.
     */
    View paletteView;

    /**
     * Position of the shown frame inside the item list of the pointer's prepared frame type, not a
     * global tab index.
     */
    int framePosition = 0;
    /**
     * One array handed to every preview call and then to the mask view; it starts as -1, -1, and
     * getRatio returns this array itself.
     */
    final int[] ratio = { -1, -1 };

    final Context context;
    IPriFrameAdapter basicAdapter;
    IPriFrameAdapter themeAdapter;
    IPriFrameAdapter noFrameAdapter;

    final Handler handler;
    final ViewGroup container;
    final ImageSwitcher imageSwitcher;
    final MaskView maskView;

       /**
        * Set by the first grid tap and cleared only when the next open slide ends, so further taps
        * while the panel closes are ignored.
        */
       boolean itemClicked = false;
    private boolean shown = false;
                /**
                 * True while a slide in or out runs; show and hide both refuse to start during it.
                 */
                boolean animating = false;
    private boolean initialized = false;
                /**
                 * The three adapters share one completion listener. The third completion runs
                 * finishInit.
                 */
                int initDoneCount = 0;
    private final Intent restoreIntent;

    /**
     * The frame type and tab the preview is on; saveState, showNext, showPrevious and onItemClick
     * move or read it.
     */
    final GroupPointer pointer;

    public FramePaletteManager(Context context, Handler handler
            , ViewGroup container, ImageSwitcher imageSwitcher
            , MaskView maskView, boolean useThumbnailCache, Intent restoreIntent) {
        this.context = context;
        this.handler = handler;

        this.container = container;

        this.imageSwitcher = imageSwitcher;
        this.imageSwitcher.setDrawingCacheQuality(ImageSwitcher.DRAWING_CACHE_QUALITY_AUTO);
        this.imageSwitcher.setFactory(this);
        this.imageSwitcher.setOnTouchListener(new PriFrameImageSwitcherOnTouchListener(context, this));

        this.maskView = maskView;
        this.maskView.setMaskColorWithResId(R.color.palette_mask);

        pointer = new GroupPointer();

        this.restoreIntent = restoreIntent;

        initAdapters(useThumbnailCache);
    }

    /**
     * Creates one radio button per frame type, basic types first, then theme, then no frame, with
     * each button's id and child position equal to its global index. Names are set at once, while
     * icons load on a BackWorker and are applied when each result arrives.
     */
    private void buildTabs(final RadioGroup radioGroup) {
        radioGroup.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        BackWorker worker = new BackWorker(2);

        final int[] defaultIcons = new int[] {
                R.drawable.thumb_basic,
                R.drawable.thumb_theme,
                R.drawable.thumb_no_frame
        };

        int basicCount = basicAdapter.getFrameTypeCount();

        int themeCount = themeAdapter.getFrameTypeCount();

        int noFrameCount = noFrameAdapter.getFrameTypeCount();

        // Example: 2 basic and 3 theme types give 5, so loop index 5 is no frame index 0 and loop
        // index 3 is theme index 1.
        final int basicThemeNoFrameOffset = basicCount + themeCount;

        int total = basicCount + themeCount + noFrameCount;
        for (int i=0; i<total; i++) {
            final IPriFrameAdapter adapter;
            final int index;

            if (i < basicCount) {
                adapter = basicAdapter;
                index = i;
            } else if (i < basicThemeNoFrameOffset) {
                adapter = themeAdapter;
                index = i - basicCount;
            } else {
                adapter = noFrameAdapter;
                index = i - basicThemeNoFrameOffset;
            }

            final RadioButton button = (RadioButton)inflater.inflate(R.layout.button, radioGroup, false);

            String tabName = adapter.getFrameName(index);
            button.setText(tabName);

            button.setId(i);

            radioGroup.addView(button, i);

            // Loads the tab icon in the background, falling back to the default drawable
            worker.submit(new Work() {
                @Override
                public Object compute() {
                    // A missing thumbnail falls back to the default icon of the tab's adapter.
                    Drawable drawable = adapter.getThumbnail(index);
                    if (drawable == null) {
                        drawable = context.getResources().getDrawable(defaultIcons[adapter == basicAdapter ? 0 : adapter == themeAdapter ? 1 : 2]);
                    }
                    return drawable;
                }

                @Override
                public void onResult(Object obj) {
                    apply((Drawable) obj);
                }

                // Clears the callbacks of all compound drawables, then sizes the top one to 64% of
                // the button and sets it again so the new bounds apply; a 100 by 80 button gets a
                // 64 by 51 icon, using the button's size at the moment the result arrives.
                private void apply(Drawable drawable) {
                    button.setCompoundDrawables(null, drawable, null, null);
                    Drawable[] ds = button.getCompoundDrawables();
                    for (Drawable d : ds) {
                        if (d != null) {
                            d.setCallback(null);
                        }
                    }
                    drawable = ds[1];
                    drawable.setBounds(0, 0, (int) (button.getWidth() * .64f), (int) (button.getHeight() * .64f));
                    button.setCompoundDrawables(null, drawable, null, null);
                }
            });
        }
    }

    /**
     * initDoneCount is only ever raised, so the equality test is true once and finishInit runs at
     * most once per manager.
     */
    private synchronized void initAdapters(boolean useThumbnailCache) {
        PriFrameAdapterAbstract.OnInitializeCompletedListener listener
                = new PriFrameAdapterAbstract.OnInitializeCompletedListener() {
            @Override
            public void onInitializeCompleted() {
                if (++initDoneCount == 3) {
                    finishInit();
                }
            }
        };

        basicAdapter = new BasicFrameAdapter(context, listener, useThumbnailCache).initialize();
        themeAdapter = new ThemeFrameAdapter(context, listener, useThumbnailCache).initialize();
        noFrameAdapter = new NoFrameAdapter(context, listener, useThumbnailCache).initialize();
    }

    final synchronized void finishInit() {
        initialized = true;

        // The keys match those saveState writes; without a saved intent the pointer stays at
        // global index 0 and the position at 0.
        if (restoreIntent != null) {
            int adapterNum = restoreIntent.getIntExtra("adapter_tab_num", 0);
            int framePos = restoreIntent.getIntExtra("adapter_position", 0);

            pointer.setGlobalIndex(adapterNum);
            FramePaletteManager.this.framePosition = framePos;
            // Prepares the restored frame type in its adapter before the preview below is read
            // from it.
            pointer.selectInAdapter();
        }

        // The preview is fetched off the main thread and only the switcher update and onImageShown
        // are posted through the handler; when no drawable comes back, nothing is shown and
        // onImageShown is not called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Drawable available = pointer.getAdapter().getPreviewDrawable(framePosition, ratio);
                if(available!=null){
                    maskView.setRatio(ratio);
                    maskView.refreshMask();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageSwitcher.setImageDrawable(available);

                            onImageShown();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Hook for subclasses, run through the handler right after the first preview is set.
     */
    protected void onImageShown() {
    }

    private void scrollTabToCurrent() {
        HorizontalScrollView tabScrollView = (HorizontalScrollView) paletteView.findViewById(R.id.panel_tab_scrollview);
        RadioGroup radioGroup = (RadioGroup) paletteView.findViewById(R.id.panel_tabbar);

        // Assumes tabs of equal width. Example: a 600 wide tab bar with 6 tabs gives 100 per tab;
        // tab 4 starts at 400, and a 300 wide scroll view scrolls to 400 - 150 + 50 = 300, so the
        // tab's midpoint at 450 sits in the view's centre.
        int tabIntervals = radioGroup.getWidth() / radioGroup.getChildCount();

        int centerPosition = pointer.toGlobalIndex() * tabIntervals;
        int halfScreenWidth = tabScrollView.getWidth() / 2;

        tabScrollView.scrollTo(centerPosition - halfScreenWidth + (tabIntervals / 2), 0);
    }

    /**
     * Number of tabs, which bounds every global index.
     */
    private int totalCount() {
        return basicAdapter.getFrameTypeCount() + themeAdapter.getFrameTypeCount() + noFrameAdapter.getFrameTypeCount();
    }

    @Override
    public void saveState(Intent intent) {
        intent.putExtra("adapter_tab_num", pointer.toGlobalIndex());
        intent.putExtra("adapter_position", framePosition);
    }

    /**
     * Hook for subclasses, run when the open slide ends.
     */
    protected void onOpenFinished() {
    }

    /**
     * Hook for subclasses, run after a grid tap has set the new preview.
     */
    protected void onItemSelected() {
    }

    /**
     * Returns false while shown or animating. The grid starts on basicAdapter; checking the
     * current tab's button at the end lets onCheckedChanged give the grid that tab's adapter when
     * the check changes.
     */
    @Override
    public boolean show() {
        if (shown || animating) {
            return false;
        }

        shown = true;
        animating = true;

        if (paletteView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            paletteView = inflater.inflate(R.layout.main_panel, container, false);
            paletteView.setOnTouchListener(this);

            GridView gridView = (GridView) paletteView.findViewById(R.id.panel_gridview);
            gridView.setOnItemClickListener(this);
            gridView.setAdapter(basicAdapter);

            RadioGroup radioGroup = (RadioGroup) paletteView.findViewById(R.id.panel_tabbar);
            radioGroup.setOnCheckedChangeListener(this);

            buildTabs(radioGroup);
        }

        scrollTabToCurrent();

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Added on each show and removed again only when the close slide ends.
        container.addView(paletteView, p);

        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                paletteView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                itemClicked = false;
                onOpenFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        paletteView.startAnimation(slideIn);

        // Puts the pointer's frame type back into its adapter before the tab is checked.
        pointer.selectInAdapter();

        RadioGroup group = (RadioGroup) paletteView.findViewById(R.id.panel_tabbar);
        RadioButton currentTabButton = (RadioButton) group.getChildAt(pointer.toGlobalIndex());
        currentTabButton.setChecked(true);

        return true;
    }

    /**
     * Returns false when not shown or while animating; the panel stays in the container until the
     * slide out ends.
     */
    @Override
    public boolean hide() {
        if (!shown || animating) {
            return false;
        }

        shown = false;
        animating = true;
        Animation slideOut = AnimationUtils.loadAnimation(this.context, R.anim.slide_out);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                paletteView.setVisibility(View.GONE);
                container.removeView(paletteView);
                // Tab browsing prepares other types on the shared adapters, so the pointer's type
                // is prepared again once the panel is gone.
                pointer.selectInAdapter();
                animating = false;
                onCloseFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        paletteView.startAnimation(slideOut);

        return true;
    }

    /**
     * Hook for subclasses, run after the close slide ends and the panel is removed.
     */
    protected void onCloseFinished() {
    }

    @Override
    public boolean isShown() {
        return shown;
    }

    @Override
    public int[] getRatio() {
        return ratio;
    }

    @Override
    public String getCurrentItemName() {
        // Prepares the pointer's type first, since tab browsing can leave its adapter on another
        // type; the item is cast to String.
        pointer.selectInAdapter();
        return (String) pointer.getAdapter().getItem(framePosition);
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Factory the ImageSwitcher calls to build its child views: transparent, filling the switcher
     * and fitting the drawable inside it.
     */
    @Override
    public View makeView() {
        ImageView v = new ImageView(this.context);
        v.setBackgroundColor(Color.TRANSPARENT);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return v;
    }

    /**
     * Steps back one frame. From position 0 it moves to the previous tab, wrapping from tab 0 to
     * the last tab, and lands on that tab's last item; with 6 tabs, tab 0 position 0 goes to tab
     * 5. Animations are set before the drawable so the change slides in from the left.
     */
    @Override
    public void showPrevious() {
        --framePosition;
        if (framePosition < 0) {
            int newGlobalIndex = pointer.toGlobalIndex() - 1;
            if (newGlobalIndex < 0) {
                pointer.setGlobalIndex(totalCount() - 1);
            } else {
                pointer.setGlobalIndex(newGlobalIndex);
            }
            pointer.selectInAdapter();

            // The count is read only after selectInAdapter, because it belongs to the newly
            // prepared type.
            framePosition = pointer.getAdapter().getCount() - 1;
        }
        this.imageSwitcher.setInAnimation(this.context, R.anim.slide_in_from_left);
        this.imageSwitcher.setOutAnimation(this.context, R.anim.slide_out_to_right);
        this.imageSwitcher.setImageDrawable(pointer.getAdapter().getPreviewDrawable(this.framePosition, this.ratio));
        this.maskView.setRatio(this.ratio);
        this.maskView.refreshMask();
    }

    /**
     * Steps forward one frame. Past the last item it moves to the next tab's first item, wrapping
     * from the last tab back to tab 0, and the new frame slides in from the right.
     */
    @Override
    public void showNext() {
        ++framePosition;
        if (framePosition >= pointer.getAdapter().getCount()) {
            int newGlobalIndex = pointer.toGlobalIndex() + 1;
            if (newGlobalIndex >= totalCount()) {
                pointer.setGlobalIndex(0);
            } else {
                pointer.setGlobalIndex(newGlobalIndex);
            }
            pointer.selectInAdapter();

            framePosition = 0;
        }
        this.imageSwitcher.setInAnimation(this.context, R.anim.slide_in_from_right);
        this.imageSwitcher.setOutAnimation(this.context, R.anim.slide_out_to_left);
        this.imageSwitcher.setImageDrawable(pointer.getAdapter().getPreviewDrawable(this.framePosition, this.ratio));
        this.maskView.setRatio(this.ratio);
        this.maskView.refreshMask();
    }

    /**
     * Uses a separate pointer, so viewing another tab fills the grid without moving the preview's
     * pointer; the i argument is unused, and the checked button's child index serves as the global
     * index.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        final int checked = radioGroup.indexOfChild(radioGroup.findViewById(radioGroup.getCheckedRadioButtonId()));
        if (checked != -1) {
            GroupPointer p = new GroupPointer();
            p.setGlobalIndex(checked);
            p.selectInAdapter();

            GridView gridView = (GridView) paletteView.findViewById(R.id.panel_gridview);
            if(gridView != null){
                gridView.setAdapter(p.getAdapter());
            }
        }
    }

    /**
     * Takes the tapped frame. The pointer moves to the checked tab, the position and preview come
     * from the tapped view through that adapter, and the panel closes. If hide refuses because an
     * animation runs, the preview still changes.
     */
    @Override
    public void onItemClick(AdapterView<?> gridView, View v, int index, long id) {
        if (itemClicked) {
            return;
        }
        itemClicked = true;

        RadioGroup group = (RadioGroup) paletteView.findViewById(R.id.panel_tabbar);
        int group_selected_index = group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
        pointer.setGlobalIndex(group_selected_index);

        IPriFrameAdapter current = pointer.getAdapter();
        FramePaletteManager.this.framePosition = current.getViewPosition(v);
        hide();

        this.imageSwitcher.setInAnimation(this.context, R.anim.slide_in_from_right);
        this.imageSwitcher.setOutAnimation(this.context, R.anim.slide_out_to_left);
        this.imageSwitcher.setImageDrawable(current.getViewPreview(v, this.ratio));
        this.maskView.setRatio(this.ratio);
        this.maskView.refreshMask();

        onItemSelected();
    }

    /**
     * Consumes every touch on the panel so it does not reach views beneath it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return true;
    }

    /**
     * Maps a global tab index to an adapter group (1 basic, 2 theme, 3 no frame) and an index inside it.
     */
    class GroupPointer {
        public int index = 0;
        private int group = 1;

        /**
         * Adds the type counts of the groups before this one: with 2 basic and 3 theme types,
         * group 2 index 1 gives 3, and group 3 index 0 gives 5. Any other group value returns -1.
         */
        public int toGlobalIndex() {
            int globalIndex = -1;
            int basicFrameCount = basicAdapter.getFrameTypeCount();
            int basicThemeOffset = index + basicFrameCount;
            int basicThemeNoFrameOffset = basicThemeOffset + themeAdapter.getFrameTypeCount();
            switch (group) {
                case 1:
                    globalIndex = index;
                    break;
                case 2:
                    globalIndex = basicThemeOffset;
                    break;
                case 3:
                    globalIndex = basicThemeNoFrameOffset;
                    break;
            }
            return globalIndex;
        }

        /**
         * Inverse of toGlobalIndex, using the same counts. With 2 basic and 3 theme types, global
         * 4 gives group 2 index 2. An index at or past the total leaves the pointer unchanged.
         */
        public void setGlobalIndex(int globalIndex) {
            int basicFrameCount = basicAdapter.getFrameTypeCount();
            int basicThemeOffset = globalIndex - basicFrameCount;
            int basicThemeNoFrameOffset = basicThemeOffset - themeAdapter.getFrameTypeCount();
            if (globalIndex < basicFrameCount) {
                index = globalIndex;
                group = 1;
            } else if (globalIndex < (basicFrameCount+themeAdapter.getFrameTypeCount())) {
                index = basicThemeOffset;
                group = 2;
            }else if (globalIndex < (basicFrameCount + themeAdapter.getFrameTypeCount()+noFrameAdapter.getFrameTypeCount())) {
                index = basicThemeNoFrameOffset;
                group = 3;
            }
        }

        /**
         * Any group other than 1 or 2 maps to the no frame adapter.
         */
        public IPriFrameAdapter getAdapter() {
            IPriFrameAdapter adapter;
            switch (group) {
                case 1:
                    adapter = basicAdapter;
                    break;
                case 2:
                    adapter = themeAdapter;
                    break;
                default:
                    adapter = noFrameAdapter;
                    break;
            }
            return adapter;
        }

        /**
         * The adapters are shared, so this must run before counts or items are read for this
         * pointer's type.
         */
        public void selectInAdapter() {
            getAdapter().prepareItem(index);
        }
    }
}
