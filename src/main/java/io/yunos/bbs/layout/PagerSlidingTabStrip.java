/*
 * Draws a horizontally scrolling row of text tabs for a ViewPager and keeps it in step with
 * paging. setViewPager installs PageListener and calls notifyDataSetChanged, which builds one
 * TextView per adapter page and scrolls to the current tab after the next layout. While the pager
 * scrolls, onPageScrolled records the page and fraction that onDraw uses to slide the indicator
 * between two tabs, and it scrolls the strip so the moving tab stays near the left edge.
 * onPageSelected moves the selected text colour, and the setters change styling fields and then
 * redraw or restyle the existing tabs.
 */
package io.yunos.bbs.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager上方的标签栏：每页一个文字标签，点击标签切换到对应页；
 * 当前页的标签文字用选中颜色，并在其下方画一条指示线，随页面滑动而移动。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child; child index i is the tab for page i.
     */
    private LinearLayout tabsContainer;
    private ViewPager pager;
    private String[] pageNames;
    private final PageListener pageListener = new PageListener();

    /**
     * Zero until setViewPager runs, and scrollToChild and onDraw do nothing while it is zero.
     */
    private int tabCount;
    // 指示线所在的标签及其向下一标签滑过的比例
    private int currentPosition = 0;
    /**
     * Fraction from 0 to 1 of the way from currentPosition to the next tab, as the ViewPager
     * reports it.
     */
    private float currentPositionOffset = 0f;
    // 文字为选中颜色的标签
    private int selectedPosition = 0;
    /**
     * Read by onPageSelected to tell a selection made with no swipe in progress from one made
     * mid-swipe.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;
    /**
     * Last x passed to scrollTo, so repeated scroll events for the same x skip the call.
     */
    private int lastScrollX = 0;

    private Paint rectPaint;
    private Paint dividerPaint;

    private boolean shouldExpand = false;
    /**
     * ARGB colours; the normal and selected text colours start out equal, so the selected tab
     * looks like the others until setSelectedTextColor is called.
     */
    private int indicatorColor = 0xFF666666;
    private int underlineColor = 0x1A000000;
    private int dividerColor = 0x1A000000;
    private int indicatorHeight;
    private int underlineHeight;
    private int dividerPadding;
    private int tabPadding;
    /**
     * Gap in pixels kept between the strip's left edge and the active tab, except at rest on the
     * first tab.
     */
    private int scrollOffset;
    private int textSize;
    private int textColor = 0xFF666666;
    private int selectedTextColor = 0xFF666666;
    private int tabBackgroundResId = 0;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport lets the container span the full width when the tabs are narrower, which
        // the weighted layout of shouldExpand needs. A ViewGroup skips onDraw by default, so
        // drawing is switched back on for the indicator.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);

        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(tabsContainer);

        // Sizes are turned into pixels once here; the setters below take pixel values.
        indicatorHeight = dp(3);
        underlineHeight = dp(1);
        dividerPadding = dp(12);
        tabPadding = dp(24);
        scrollOffset = dp(52);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setStrokeWidth(dp(1));
    }

    /**
     * The int cast rounds down; for example, 3dp at density 1.5 gives 4.5 and becomes 4 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * 绑定ViewPager（须已设置adapter）。标签文字取adapter的getPageTitle，为空时取pageNames。
     */
    public void setViewPager(ViewPager pager, String[] pageNames) {
        this.pager = pager;
        this.pageNames = pageNames;
        // The adapter must be set first, because notifyDataSetChanged reads the page count and
        // titles from it.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // setOnPageChangeListener holds a single listener, so any listener set on the pager before
        // is replaced.
        pager.setOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Rebuilds every tab; it must run again after the adapter's count or titles change.
        // Example: with a null title for page 2 and pageNames of length 2, that tab shows empty
        // text.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            CharSequence title = adapter.getPageTitle(i);
            if (title == null && pageNames != null && i < pageNames.length) {
                title = pageNames[i];
            }
            addTab(i, title);
        }
        // The indicator restarts on the pager's current page with no offset.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0f;
        selectedPosition = currentPosition;
        updateTabStyles();

        // Tab positions are known only after layout, so the scroll to the current tab waits for
        // the next global layout and then removes its own listener so that it runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollToChild(currentPosition, 0);
            }
        });
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager; PageListener then updates the indicator and the colours.
                pager.setCurrentItem(position);
            }
        });
        // Inserted at its position, which keeps child index equal to page index.
        tabsContainer.addView(tab, position, newTabLayoutParams());
    }

    private LinearLayout.LayoutParams newTabLayoutParams() {
        // With shouldExpand, zero width and weight 1 split the strip equally; otherwise each tab
        // is as wide as its text plus padding.
        return shouldExpand
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setBackgroundResource(tabBackgroundResId);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(i == selectedPosition ? selectedTextColor : textColor);
            // The selected state is set along with the colour, so a state-list background can mark
            // the selected tab too.
            tab.setSelected(i == selectedPosition);
        }
    }

    private void scrollToChild(int position, int offset) {
        if (tabCount == 0 || position >= tabCount) {
            return;
        }
        // Example: tab 2 with left 300 at rest and scrollOffset 78 scrolls to 222; tab 0 at rest
        // scrolls to its left, 0, because the gap is not subtracted there.
        int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
        if (position > 0 || offset > 0) {
            newScrollX -= scrollOffset;
        }
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn in the layout editor or before tabs exist.
        if (isInEditMode() || tabCount == 0 || currentPosition >= tabCount) {
            return;
        }
        final int height = getHeight();

        // 当前标签下的指示线，滑动时向下一标签插值
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Example: the current tab spans 0 to 100 and the next 100 to 250; at offset 0.4 the line
        // runs from 40 to 160.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        rectPaint.setColor(indicatorColor);
        // The canvas is already shifted by the scroll, so tab left and right positions line up
        // with the visible tabs.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

        // 整条标签栏底部的细线
        rectPaint.setColor(underlineColor);
        // Spans the container's full content width, not just the visible part.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

        // 标签之间的分隔线
        dividerPaint.setColor(dividerColor);
        // A divider follows each tab except the last, inset by dividerPadding at top and bottom.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores pages that have no tab, as when the adapter grew without
            // notifyDataSetChanged.
            if (position >= tabCount) {
                return;
            }
            currentPosition = position;
            currentPositionOffset = positionOffset;
            // The fraction times the current tab's width gives a pixel offset, so the strip
            // scrolls smoothly along with the page.
            scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            // At rest the indicator snaps to the pager's current item, dropping any leftover
            // fraction.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = pager.getCurrentItem();
                currentPositionOffset = 0f;
                scrollToChild(currentPosition, 0);
                invalidate();
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            // 没有滑动过程（如未布局时切换）时，指示线直接移到选中的标签
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                currentPosition = position;
                currentPositionOffset = 0f;
                scrollToChild(position, 0);
                invalidate();
            }
            // The text colours follow the selection at once, even mid-swipe, while the indicator
            // keeps moving with the scroll.
            updateTabStyles();
        }
    }

    /**
     * Existing tabs get new layout params here; tabs built later pick up the flag through
     * newTabLayoutParams.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        for (int i = 0; i < tabCount; i++) {
            tabsContainer.getChildAt(i).setLayoutParams(newTabLayoutParams());
        }
        requestLayout();
    }

    public void setDividerColor(int dividerColor) {
        // This and the next three setters only store the value and redraw; the heights are in
        // pixels and are read on the next onDraw.
        this.dividerColor = dividerColor;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeightPx) {
        this.indicatorHeight = indicatorHeightPx;
        invalidate();
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    /** 文字大小，单位px */
    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        // Restyles the existing tabs at once; the selected-colour and background setters do the
        // same.
        updateTabStyles();
    }

    public void setSelectedTextColor(int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        updateTabStyles();
    }

    /** 标签的背景资源，0表示无背景 */
    public void setTabBackground(int resId) {
        this.tabBackgroundResId = resId;
        updateTabStyles();
    }
}
