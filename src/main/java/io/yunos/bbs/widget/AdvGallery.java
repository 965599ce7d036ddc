/*
 * A Gallery that callers advance one item at a time, wrapping from the last item back to the
 * first.
 */
package io.yunos.bbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 精选页顶部的广告轮播栏，由定时器调用showNext()切换到下一张
 */
@SuppressWarnings("deprecation")
public class AdvGallery extends Gallery {

    public AdvGallery(Context context) {
        super(context);
    }

    public AdvGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 选中下一项，到最后一项之后回到第0项。选中变化会回调OnItemSelectedListener。
     */
    public void showNext() {
        int count = getCount();
        if (count <= 0) {
            return;
        }
        int next = getSelectedItemPosition() + 1;
        // Example: with 3 items, position 2 moves to 0; with nothing selected the position is -1,
        // so next becomes 0.
        if (next >= count || next < 0) {
            next = 0;
        }
        setSelection(next, true);
    }
}
