/*
 * SwipeRefreshLayout subclass with only the XML constructor, serving as the layout XRecyclerView
 * drives.
 */
package com.caldetec.android.sportshappy.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class XSwipeRefreshLayout extends SwipeRefreshLayout {

    public XSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
