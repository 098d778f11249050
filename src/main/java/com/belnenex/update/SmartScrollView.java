/*
 * A ScrollView whose height can be capped from layout XML: the two- and three-argument
 * constructors read a pixel size from the view's attributes into maxHeight, and onMeasure then
 * swaps the parent's height spec for an AT_MOST spec of that size.
 */
package com.belnenex.update;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SmartScrollView extends ScrollView {

    /**
     * Cap in pixels; it stays 0 when the attribute is absent or the one-argument constructor is
     * used, and 0 leaves measuring unchanged.
     */
    private int maxHeight;

    public SmartScrollView(Context context) {
        super(context);
    }

    public SmartScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SmartScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = getResources().obtainAttributes(attrs, Styleable.SmartScrollView);
        for (int index = 0; index < array.getIndexCount(); index++) {
            int attr = array.getIndex(index);
            switch (attr) {
                // attribute index 0: maximum height
                case 0:
                    maxHeight = array.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        // Recycling returns the TypedArray to the framework, so it must come after the loop and
        // the array must not be read afterwards.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight > 0) {
            // The parent's spec is replaced outright, so with a 300 px cap a parent offering
            // exactly 500 px still gets a view at most 300 px tall, and shorter content measures
            // shorter.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
