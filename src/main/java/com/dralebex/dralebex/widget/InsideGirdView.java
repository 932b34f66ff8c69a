/*
 * GridView that is measured at its full content height, showing every row instead of scrolling.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class InsideGirdView extends GridView {
    public InsideGirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //重写onMeasure方法
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec;
        //高度几乎不受限，使网格全部展开
        expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
