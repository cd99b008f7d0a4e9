/*
 * RecyclerView that drives a separate XSwipeRefreshLayout. setRefreshLayout must be called before
 * init, stopRefresh or beginLoading, and setOnRefreshListener before any refresh fires. init
 * routes the layout's pull gesture to the listener. startRefresh shows the spinner and then calls
 * the listener directly, and stopRefresh hides the spinner again.
 */
package com.caldetec.android.sportshappy.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class XRecyclerView extends RecyclerView {

    private XSwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshLayout(XSwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    public void init() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The listener is read when the gesture fires, so it may be set after init but
                // must be set before the first pull.
                onRefreshListener.onRefresh();
            }
        });
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        this.onRefreshListener = listener;
    }

    /**
     * The spinner is shown before the callback, so a stopRefresh issued synchronously inside the
     * listener is not undone.
     */
    public void startRefresh() {
        beginLoading();
        onRefreshListener.onRefresh();
    }

    public void stopRefresh() {
        refreshLayout.setRefreshing(false);
    }

    public void beginLoading() {
        refreshLayout.setRefreshing(true);
    }
}
