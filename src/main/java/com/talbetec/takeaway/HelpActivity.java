/*
 * Shows a three-page swipeable guide whose last page carries a start button. Whether this is the
 * first launch is read from shared preferences once, and that flag decides both the button's label
 * and whether the navigation bar is shown. initData builds the page views before initView hands
 * them to HelpPagerAdapter, and each page selection moves the PageIndicator's active dot. On a
 * first launch the start button opens WelraDorActivity and records that the guide was seen;
 * otherwise it, like the back button, just closes the page.
 */
package com.talbetec.takeaway;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.talbetec.takeaway.utils.PageUtils;
import com.talbetec.takeaway.utils.SharedPreferenceUtils;
import com.talbetec.takeaway.widget.MyGallery;
import com.talbetec.takeaway.widget.PageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能描述：帮助页面<br>
 *
 */
public class HelpActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sets the indicator's dot count and HelpAdapter's item count; HelpPagerAdapter uses the size
     * of helpViews instead, which initData fills with three views.
     */
    private static final int PAGE_COUNT = 3;

    private PageIndicator mPageIndicatorOther;

    /**
     * Read once in initData; the value stays fixed for this activity even after onClick calls
     * setFirstTime.
     */
    private boolean isFirstTime;

    private List<View> helpViews;

    private MyGallery myGallery;

    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        initData();
        initView();
    }

    /**
     * desc: 初始化数据<br>
     * 
     */
    private void initData() {
        isFirstTime = SharedPreferenceUtils.isFirstTime(context);

        helpViews = new ArrayList<View>();
        // initView has not run yet, so pager is still null here; the views are inflated without a
        // parent and are only attached later by the adapter.
        View v1 = getLayoutInflater().inflate(R.layout.help_item, pager,
                false);
        v1.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_one));
        View v2 = getLayoutInflater().inflate(R.layout.help_item, pager,
                false);
        v2.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_two));
        View v3 = getLayoutInflater().inflate(R.layout.help_item, pager,
                false);

        v3.setBackgroundDrawable(getResources().getDrawable(R.drawable.help_three));
        // Only the third page's start button is made visible and wired here; the first two pages
        // keep the layout's own setting for it.
        Button btnStart = (Button) v3.findViewById(R.id.btn_start);
        btnStart.setVisibility(View.VISIBLE);
        if (isFirstTime) {
            btnStart.setText(R.string.letus_start);
        } else {
            btnStart.setText(R.string.back);
        }
        btnStart.setOnClickListener(this);

        helpViews.add(v1);
        helpViews.add(v2);
        helpViews.add(v3);
    }

    /**
     * desc: 初始化控件<br>
     * 
     */
    private void initView() {
        mPageIndicatorOther = (PageIndicator) findViewById(R.id.page_indicator_other);
        mPageIndicatorOther.setDotCount(PAGE_COUNT);
        pager = (ViewPager) findViewById(R.id.vPager);
        pager.setAdapter(new HelpPagerAdapter(helpViews));
        pager.setCurrentItem(0);
        // Only page selection matters here; the scroll callbacks are left empty.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int i) {
                setPageIndicator(i);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (isFirstTime) { // 首次打开隐藏标题栏,帮助页面作为首页
            findViewById(R.id.navigation).setVisibility(View.GONE);
        } else { // 首页跳转到帮助页面，显示标题栏
            setPageName(R.string.help);
            initTitleButton();
            setBackButtonText(R.string.back);
            showBackButton();
            getBackButton().setOnClickListener(this);
        }
    }

    /**
     * desc: 设置滑动页面标识<br>
     * 
     */
    private void setPageIndicator(int i) {
        mPageIndicatorOther.setActiveDot(i);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_start:
            // The first-launch flag is cleared only after the main page is started, so
            // LoadingActivity opens the main page, not this guide, on later launches.
            if (isFirstTime) {
                PageUtils.startActivity(context,
                        WelraDorActivity.class);
                SharedPreferenceUtils.setFirstTime(context);// 设置当前为非第一次登录
                finish();
            } else {
                finish();
            }
            break;
        case R.id.btn_navigation_left:// 返回按钮
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * The pages are the prebuilt views themselves. instantiateItem adds the view at index 0 of the
     * pager and returns that same view as the page key, so isViewFromObject can compare by
     * identity, and destroyItem removes the view at the given position. saveState returns null, so
     * the adapter keeps no state across recreation.
     */
    class HelpPagerAdapter extends PagerAdapter {
        private List<View> views;

        public HelpPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

    }

    /**
     * 
     * 功能描述：提供滑动方法的BaseAdapter<br>
     *
     */
    class HelpAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when one is given and sets the background and start button for
         * positions 0 to 2; any other position keeps the reused view's look unchanged. Every call
         * also moves the indicator's active dot to the position being drawn.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.help_item,
                        parent, false);
            }
            Button btnStart = (Button) convertView.findViewById(R.id.btn_start);
            setPageIndicator(position);
            switch (position) {
            case 0:
                convertView.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.help_one));
                btnStart.setVisibility(View.INVISIBLE);
                break;
            case 1:
                convertView.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.help_two));
                btnStart.setVisibility(View.INVISIBLE);
                break;
            case 2:
                convertView.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.help_three));
                btnStart.setVisibility(View.VISIBLE);
                btnStart.setOnClickListener(HelpActivity.this);
                if (isFirstTime) {
                    btnStart.setText(R.string.letus_start);
                } else {
                    btnStart.setText(R.string.back);
                }
                break;
            }
            return convertView;
        }

    }

}
