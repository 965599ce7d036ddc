/*
 * Sets up the main screen: a four-page ViewPager whose fragments come from an inner
 * FragmentPagerAdapter, with a tab strip bound to it and styled in code. The adapter also
 * remembers the personal-centre fragment whenever that page is instantiated. updatePcenterUI uses
 * that reference to forward a login refresh from another page, and until the page exists the call
 * does nothing.
 */
package io.yunos.bbs.ui.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;

import io.yunos.bbs.R;
import io.yunos.bbs.basefragment.HotFragment;
import io.yunos.bbs.basefragment.NativePickedFragment;
import io.yunos.bbs.basefragment.PCenterFragment;
import io.yunos.bbs.basefragment.PhotoFragment;
import io.yunos.bbs.layout.PagerSlidingTabStrip;
import io.yunos.bbs.ui.interfaces.UpdataPCenterUIListener;

/**
 * 主界面：精选、热帖、随手拍、个人中心四个页面，上方为标签栏。
 * 各页面的布局由其onCreateView放入ViewPager，故都在本Activity的视图树中，
 * 页面可以通过getActivity().findViewById找到自己的控件。
 */
public class MainActivity extends FragmentActivity implements UpdataPCenterUIListener {

    // 四个页面全部保留，切换时不重建
    private static final int MAIN_CACHE_PAGE_NUM = 3;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private PCenterFragment pCenterFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);
        initLayout();
    }

    private void initLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        viewPager = (ViewPager) findViewById(R.id.main_viewpager);
        // The adapter is set before the strip is bound in setViewPager, so the strip reads a pager
        // that already has its pages.
        viewPager.setAdapter(new MainViewPageAdapter(getSupportFragmentManager()));
        // With four pages, a limit of 3 offscreen pages on each side keeps every page alive from
        // any position.
        viewPager.setOffscreenPageLimit(MAIN_CACHE_PAGE_NUM);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.main_tabs);
        // One name per page, in the same order as getItem.
        String[] pageNames = new String[]{"essence", "hot", "photopage", "pcenter"};
        tabStrip.setViewPager(viewPager, pageNames);
        tabStrip.setShouldExpand(true);
        tabStrip.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Colour value 0 is fully transparent.
        tabStrip.setDividerColor(0);
        // The dp and sp values become pixels for this screen, e.g. at density 3.0 the underline is
        // 3 px and the indicator 6 px; sp also follows the user's font scale.
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, displayMetrics));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics));
        tabStrip.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics));
        tabStrip.setIndicatorColor(Color.parseColor("#52B800"));
        tabStrip.setSelectedTextColor(Color.parseColor("#52B800"));
        tabStrip.setTabBackground(0);
    }

    /**
     * 其他页面(随手拍)登录成功后，个人中心按新的登录状态重新加载
     */
    @Override
    public void updatePcenterUI() {
        if (pCenterFragment != null) {
            pCenterFragment.updatePCenter();
        }
    }

    private class MainViewPageAdapter extends FragmentPagerAdapter {

        /**
         * Built when the adapter is constructed inside onCreate, where the Activity's resources
         * are available; its length fixes the page count at four.
         */
        private String[] titles = {
                getString(R.string.main_tab_picked),
                getString(R.string.main_tab_hot),
                getString(R.string.main_tab_photo),
                getString(R.string.main_tab_pcenter)};

        public MainViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 2 map to the first three pages; 3 falls to default and yields the
            // personal centre.
            switch (position) {
                case 0:
                    return new NativePickedFragment();
                case 1:
                    return new HotFragment();
                case 2:
                    return new PhotoFragment();
                default:
                    return new PCenterFragment();
            }
        }

        /**
         * After a re-creation the pages come back from the FragmentManager without getItem,
         * so the personal centre is picked up here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Checking the returned item rather than getItem covers both newly created and
            // restored fragments.
            Object item = super.instantiateItem(container, position);
            if (item instanceof PCenterFragment) {
                pCenterFragment = (PCenterFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
