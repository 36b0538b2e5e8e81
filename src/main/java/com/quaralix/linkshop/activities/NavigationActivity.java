/*
 * Runs the app's five-screen bottom tab bar and switches screens on a tap or a horizontal fling.
 * onCreate builds a TabHost whose tabs each run an Activity under the local activity manager, then
 * styles every tab indicator. Each tab change goes through the change listener to tabChange(int),
 * which swaps indicator icons and backgrounds and, through dochange, the highlight views.
 * dispatchTouchEvent feeds every touch to a gesture detector, whose fling handler moves one tab
 * left or right and sets consumeTouchEvent so the rest of that gesture is cancelled. The slide-out
 * menu helpers share menuIsShow and item_list with the fling handler.
 */
package com.quaralix.linkshop.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.MyHorizontalScrollView;
import com.quaralix.linkshop.activities.common.NavigationTabIndexEnum;
import com.quaralix.linkshop.androidext.LinkshopApplication;
import com.quaralix.linkshop.common.GlobalUtil;

import java.lang.reflect.Field;

/**
 * 导航Activity，使用TabHost+TabWidget实现底部导航
 */
public class NavigationActivity extends BaseActivity {

    /**
     * Set by onFling when a fling changed tabs or toggled the menu; dispatchTouchEvent clears it
     * after turning that one event into ACTION_CANCEL.
     */
    private boolean consumeTouchEvent;

    private LayoutInflater inflater;

    /**
     * One row per tab in tab order: column 0 is the icon for an unselected tab, column 1 the icon
     * for the selected one. The styling loops index it by indicator position, so it needs a row
     * for each of the five tabs added in onCreate.
     */
    private static final int[][] NAVIGATION = {
            {R.drawable.foot_news_1, R.drawable.foot_news_2},
            {R.drawable.foot_hot_thread_1, R.drawable.foot_hot_thread_2},
            {R.drawable.foot_zhaopin_1, R.drawable.foot_zhaopin_2},
            {R.drawable.foot_user_center_1, R.drawable.foot_user_center_2},
            {R.drawable.foot_more_1, R.drawable.foot_more_2}
    };
    /**
     * Activity classes in the same order as the add* calls in onCreate.
     */
    protected static final Class<?>[] TAB_ITEMS = new Class<?>[]{
            NewsListActivity.class, HotThreadListActivity.class, ZhaopinCenterActivity.class,
            UserCenterMainActivity.class, MoreActivity.class};

    private Myadapter myadapter;
    private MyHorizontalScrollView scrollView;
    private View content;
    private View menu;
    private ListView listInMenu;
    private ClickListenerForScrolling listener;
    /**
     * Row labels for Myadapter. There are four entries but five tabs, so tab index 4 has no row to
     * highlight.
     */
    private String[] item_list = new String[]{"资讯", "热帖", "我的联商", "更多"};
    /**
     * Becomes true only when ClickListenerForScrolling.onClick() scrolls the menu into view. A
     * left fling on the news tab reads it to close the menu instead of changing tab.
     */
    private boolean menuIsShow = false;


    private TabHost tabs;
    private View currentView;
    private TabWidget tabWidget;
    /**
     * Chooses the tab shown at startup, which indicator gets the selected styling first and which
     * image_ids_after view starts as currentView.
     */
    private final int DEFAULT_CHECKED = 0;

    private GestureDetector gestureDetector;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation);

        tabs = (TabHost) findViewById(android.R.id.tabhost);
        LinkshopApplication app = (LinkshopApplication) getApplication();
        app.setTabHost(tabs);

        tabWidget = (TabWidget) findViewById(android.R.id.tabs);

        // Indicator cells are twice as wide as they are tall. If dipToPixel(50) returns 75, each
        // cell is 150 by 75 pixels.
        int imageWidth = GlobalUtil.dipToPixel(50) * 2;
        int imageHeight = GlobalUtil.dipToPixel(50);

        // setup must take the activity manager before addTab is given Intent content, otherwise
        // TabHost throws IllegalStateException.
        tabs.setup(getLocalActivityManager());
        // The order of these calls fixes each tab's index. NAVIGATION rows, TAB_ITEMS,
        // image_ids_before and image_ids_after all use the same positions, so a reorder here must
        // be mirrored in each of them.
        addNewsList(tabs);
        addHotThreadList(tabs);
        addZhaoPinCenter(tabs);
        addUserCenter(tabs);
        addMore(tabs);
        tabs.setCurrentTab(DEFAULT_CHECKED);
        tabWidget.setPadding(0, 0, 0, 0);

        // The casts expect each indicator to be a RelativeLayout that holds an android.R.id.title
        // TextView. Any other indicator layout fails here.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) tabWidget.getChildAt(i);
            relativeLayout.getLayoutParams().height = imageHeight;
            relativeLayout.getLayoutParams().width = imageWidth;
            // The negative top padding pulls the icon and label up 3 pixels; the title then gets
            // -2 top and 5 bottom padding.
            relativeLayout.setPadding(0, -3, 0, 0);
            TextView tv = (TextView) relativeLayout.findViewById(android.R.id.title);
            tv.setPadding(tv.getPaddingLeft(), -2, tv.getPaddingRight(), 5);
            tv.setTextColor(this.getResources().getColorStateList(android.R.color.white));
            tv.setTextSize(11);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // The listener is attached further down, after setCurrentTab(DEFAULT_CHECKED) has
            // already run, so the first selected/unselected styling is done here by hand.
            if (i == DEFAULT_CHECKED) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][1], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.selectedbg);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][0], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.detail_btn_selector);
            }
        }


        //Android2.1及以前版本通过反射修改tabWidget底部的图片
        if (Integer.parseInt(Build.VERSION.SDK) <= 7) {
            // Reads and writes private TabWidget fields by reflection. Any failure is printed and
            // ignored, and the default strips stay.
            try {
                Field mBottomLeftStrip;
                Field mBottomRightStrip;
                mBottomLeftStrip = tabWidget.getClass().getDeclaredField("mBottomLeftStrip");
                mBottomRightStrip = tabWidget.getClass().getDeclaredField("mBottomRightStrip");
                if (!mBottomLeftStrip.isAccessible()) {
                    mBottomLeftStrip.setAccessible(true);
                }
                if (!mBottomRightStrip.isAccessible()) {
                    mBottomRightStrip.setAccessible(true);
                }
                mBottomLeftStrip.set(tabWidget, this.getResources().getDrawable(
                        R.drawable.tab_one_normal));
                mBottomRightStrip.set(tabWidget, this.getResources().getDrawable(
                        R.drawable.tab_one_normal));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // On later releases the reflection is skipped and the host's bottom padding is cut by
            // 5 pixels.
            tabs.setPadding(tabs.getPaddingLeft(), tabs.getPaddingTop(), tabs
                    .getPaddingRight(), tabs.getPaddingBottom() - 5);
        }

        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // The tag is parsed as a decimal index into image_ids_before and NAVIGATION. Each
                // tag must be its tab's position 0 to 4, or this throws NumberFormatException or
                // ArrayIndexOutOfBoundsException.
                tabChange(Integer.parseInt(tabId));
            }
        });
        // Sets the starting highlight so the first dochange has a view to hide.
        currentView = findViewById(image_ids_after[DEFAULT_CHECKED]);
        gestureDetector = new GestureDetector(this, new MyGestureDetectorListener());
        myadapter = new Myadapter();
    }

    /**
     * Every touch passes the fling detector first; a fling that switched tabs reaches the tab's
     * views as a cancel, not as a tap.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the children do, so a fling is caught anywhere on
        // the screen.
        gestureDetector.onTouchEvent(ev);
        if (consumeTouchEvent) {
            // The flag is cleared at once so that only the event which completed the fling is
            // cancelled.
            consumeTouchEvent = false;
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Reached through the change listener after every setCurrentTab, whether from a tap or a
     * fling. For example, tabIndex 2 looks up R.id.iv3, and dochange then hides the old highlight
     * and shows R.id.iv3_2. After that, every indicator is restyled from the current tab.
     */
    public void tabChange(int tabIndex) {
        tabs.setCurrentTab(tabIndex);
        dochange(findViewById(image_ids_before[tabIndex]));

        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) tabWidget.getChildAt(i);
            TextView tv = (TextView) relativeLayout.findViewById(android.R.id.title);
            if (tabs.getCurrentTab() == i) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][1], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.selectedbg);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][0], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.detail_btn_selector);
            }
        }
    }

    /**
     * Restyles the indicators to match the current tab without changing the tab or the highlight
     * views.
     */
    public void tabChange(){
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            RelativeLayout relativeLayout = (RelativeLayout) tabWidget.getChildAt(i);
            TextView tv = (TextView) relativeLayout.findViewById(android.R.id.title);
            if (tabs.getCurrentTab() == i) {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][1], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.selectedbg);
            } else {
                tv.setCompoundDrawablesWithIntrinsicBounds(0, NAVIGATION[i][0], 0, 0);
                relativeLayout.setBackgroundResource(R.drawable.detail_btn_selector);
            }
        }
    }

    /**
     * 添加Tab
     *
     * @param tabs
     */
    private void addNewsList(TabHost tabs) {
        Intent intent;
        intent = new Intent(this, NewsListActivity.class);
        // The tab change listener later parses this tag as the tab's index, so its value must
        // match the tab's position in the call order in onCreate.
        TabHost.TabSpec spec = tabs.newTabSpec(NavigationTabIndexEnum.NEWS_LIST.getStringValue());
        spec.setIndicator("资讯", null);
        spec.setContent(intent);
        tabs.addTab(spec);
    }

    private void addHotThreadList(TabHost tabs) {
        Intent intent;
        intent = new Intent(this, HotThreadListActivity.class);
        TabHost.TabSpec spec = tabs.newTabSpec(NavigationTabIndexEnum.HOT_THREAD_LIST.getStringValue());
        spec.setIndicator("热帖", null);
        spec.setContent(intent);
        tabs.addTab(spec);
    }

    private void addZhaoPinCenter(TabHost tabs) {
        Intent intent;
        intent = new Intent(this, ZhaopinCenterActivity.class);
        TabHost.TabSpec spec = tabs.newTabSpec(NavigationTabIndexEnum.ZHAOPIN.getStringValue());
        spec.setIndicator("招聘", null);
        spec.setContent(intent);
        tabs.addTab(spec);
    }

    private void addUserCenter(TabHost tabs) {
        Intent intent;
        intent = new Intent(this, UserCenterMainActivity.class);
        TabHost.TabSpec spec = tabs.newTabSpec(NavigationTabIndexEnum.USER_CENTER.getStringValue());
        spec.setIndicator("我的联商", null);
        spec.setContent(intent);
        tabs.addTab(spec);
    }

    private void addMore(TabHost tabs) {
        Intent intent;
        intent = new Intent(this, MoreActivity.class);
        TabHost.TabSpec spec = tabs.newTabSpec(NavigationTabIndexEnum.MORE.getStringValue());
        spec.setIndicator("更多", null);
        spec.setContent(intent);
        tabs.addTab(spec);
    }

    /**
     * Parallel arrays indexed by tab. dochange maps a before-view's id back to its tab index, then
     * shows the after-view at that same index.
     */
    private int[] image_ids_before = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5};
    private int[] image_ids_after = {R.id.iv1_2, R.id.iv2_2, R.id.iv3_2, R.id.iv4_2, R.id.iv5_2};

    public void dochange(View v) {
        // Passing the view that is already current changes nothing.
        if (currentView == v) {
        } else {
            if (currentView != null) {
                currentView.setVisibility(View.GONE);
            }
            // A linear search maps the view's id to a tab index. If no entry matches, the old
            // highlight is hidden, nothing new is shown and currentView keeps pointing at the
            // hidden view.
            for (int i = 0; i < image_ids_before.length; i++) {
                if (v.getId() == image_ids_before[i]) {
                    System.out.println("i = " + i);
                    // When called from tabChange, this index is already the current tab.
                    tabs.setCurrentTab(i);
                    currentView = findViewById(image_ids_after[i]);
                    currentView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
    }

    public void startAnimation() {
        // overridePendingTransition exists from API level 5. Older releases keep the default
        // transition.
        if (Integer.parseInt(Build.VERSION.SDK) >= 5) {

            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        }
    }

    /**
     * Toggles a horizontal scroll view between offset 0, which shows the menu, and the menu's
     * measured width, which scrolls it off. menuOut records which way the next click goes.
     */
    class ClickListenerForScrolling implements View.OnClickListener {

        HorizontalScrollView scrollView;

        View menu;

        boolean menuOut = false;

        public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
            super();
            this.scrollView = scrollView;
            this.menu = menu;
        }

        public void onClick(View v) {
            menu.getContext();

            // The measured width is 0 until the menu has been laid out. With a width of 320,
            // closing scrolls to x = 320.
            int menuWidth = menu.getMeasuredWidth();

            // Ensure menu is visible
            menu.setVisibility(View.VISIBLE);

            if (!menuOut) {
                // Scroll to 0 to reveal menu
                int left = 0;
                scrollView.smoothScrollTo(left, 0);
            } else {
                // Scroll to menuWidth so menu isn't on screen.
                int left = menuWidth;
                scrollView.smoothScrollTo(left, 0);
            }
            // Flipped after scrolling, so it describes the state just requested.
            menuOut = !menuOut;
        }


        /**
         * The same toggle, but it also copies the state into menuIsShow for onFling.
         */
        public void onClick() {
            menu.getContext();

            int menuWidth = menu.getMeasuredWidth();

            // Ensure menu is visible
            menu.setVisibility(View.VISIBLE);

            if (!menuOut) {
                menuIsShow = true;
                // Scroll to 0 to reveal menu
                int left = 0;
                scrollView.smoothScrollTo(left, 0);
            } else {
                menuIsShow = false;
                // Scroll to menuWidth so menu isn't on screen.
                int left = menuWidth;
                scrollView.smoothScrollTo(left, 0);
            }
            menuOut = !menuOut;
        }
    }

    class SizeCallbackForMenu implements MyHorizontalScrollView.SizeCallback {

        public void onGlobalLayout() {

        }

        /**
         * Every child keeps its own size except child 0, which loses two-thirds of dm.widthPixels
         * from its width. For example, w = 480 and widthPixels = 480 give 480 - 320 = 160.
         */
        public void getViewSize(int idx, int w, int h, int[] dims) {
            dims[0] = w;
            dims[1] = h;
            if (idx == 0) {
                dims[0] = w - dm.widthPixels * 2 / 3;
            }
        }
    }


    /**
     * Adapter over item_list that draws row select_index in red and all other rows in white.
     */
    class Myadapter extends BaseAdapter {

        private int select_index = 0;
        /**
         * onSelect is the only path that changes select_index. notifyDataSetChanged makes the list
         * call getView again so the red row moves.
         */
        private Callback callback = new Callback() {


            public void onSelect(int index) {
                select_index = index;
                changeSelectItem();
            }
        };

        public Callback getCallback() {
            return callback;
        }

        private void changeSelectItem() {
            notifyDataSetChanged();
        }

        public int getCount() {
            return item_list.length;
        }

        public Object getItem(int position) {
            return item_list[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are inflated and their TextView looked up only once. A recycled row gets its
            // holder back from the view tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.menu_list_item, null);
                viewHolder.menu_index = (TextView) convertView
                        .findViewById(R.id.menu_index);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.menu_index.setText(item_list[position]);
            // The colour is reset to white on every call, because a recycled row may still be red
            // from the previously selected position.
            viewHolder.menu_index.setTextColor(Color.WHITE);
            if (position == select_index) {
                viewHolder.menu_index.setTextColor(Color.RED);
            }
            return convertView;
        }

    }

    interface Callback {
        void onSelect(int index);
    }

    class ViewHolder {
        TextView menu_index;
    }


    /**
     * Turns horizontal flings into tab moves or menu toggles, and sets consumeTouchEvent whenever
     * a fling qualifies.
     */
    class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // 右滑
            Log.i("info", "e1.getX() = " + e1.getX());
            Log.i("info", "e2.getX() = " + e2.getX());
            Log.i("info", "velocityX = " + velocityX);

            // A right fling means the finger moved right more than 50 pixels at over 100 pixels
            // per second. For example, e1 at x = 100 and e2 at x = 220 gives -120, which is below
            // -50.
            if (e1.getX() - e2.getX() < -50 && Math.abs(velocityX) > 100) {
                consumeTouchEvent = true;
                // The news tab is added first, so this branch handles tab 0 and never moves below
                // it. The else branch starts from tabs 1 to 4 and lands on 0 to 3.
                if (tabs.getCurrentTabTag().equals(NavigationTabIndexEnum.NEWS_LIST.getStringValue())) // 资讯Tab,菜单在此Tab才出现
                {
                    Log.i("info", "show menu");
                    // The slide-out menu (layout, scroll view, listener) was never built.
                    if (listener != null) {
                        listener.onClick();
                    }
                } else {
                    Log.i("info", tabs.getCurrentTab() - 1 + "");
                    tabs.setCurrentTab(tabs.getCurrentTab() - 1);
                    // setCurrentTab has already fired the change listener. onSelect then
                    // highlights the item_list row at the new index.
                    myadapter.getCallback().onSelect(tabs.getCurrentTab());

                }
            }

            // 左滑
            else if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {
                // A left fling uses the mirrored test. For example, e1 at x = 300 and e2 at x =
                // 200 gives 100, which is above 50.
                consumeTouchEvent = true;

                // MORE is the last tab added, so there is no tab to its right.
                if (tabs.getCurrentTabTag().equals(NavigationTabIndexEnum.MORE.getStringValue())) {
                    Log.i("info", "can't go");
                } else if (tabs.getCurrentTabTag().equals(NavigationTabIndexEnum.NEWS_LIST.getStringValue())) {
                    // 先判断菜单是否打开，打开了先关菜单
                    if (menuIsShow) {
                        // Only that listener ever sets menuIsShow to true, so listener is non-null
                        // whenever this line runs.
                        listener.onClick();
                    } else {
                        // Tab转换
                        tabs.setCurrentTab(tabs.getCurrentTab() + 1);
                    }
                } else {
                    Log.i("info", tabs.getCurrentTab() + 1 + "");
                    // This branch starts from tabs 1 to 3 and lands on 2 to 4. Index 4 matches no
                    // item_list row, so no row turns red.
                    tabs.setCurrentTab(tabs.getCurrentTab() + 1);
                    myadapter.getCallback().onSelect(tabs.getCurrentTab());

                }
            }
            // This returns the base result rather than true. The rest of the gesture is stopped
            // through consumeTouchEvent instead.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

}
