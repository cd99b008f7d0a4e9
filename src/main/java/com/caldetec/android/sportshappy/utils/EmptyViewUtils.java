/*
 * Shows an empty-state view over an XRecyclerView exactly when its adapter has no items. On the
 * first call the view comes from the BaseActivity, is added to the recycler's grandparent and is
 * cached in the recycler's tag; later calls only refresh its visibility. create separately
 * inflates an image-and-text empty view for a PullToRefreshListView.
 */
package com.caldetec.android.sportshappy.utils;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.BaseActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.ui.XRecyclerView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class EmptyViewUtils {

    public static void showEmptyView(XRecyclerView recyclerView, Activity activity) {
        final RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // The recycler's tag serves as both the set-up marker and the cache, so it must hold
        // nothing else.
        View emptyView = (View) recyclerView.getTag();
        if (emptyView == null) {
            emptyView = ((BaseActivity) activity).getEmptyView();
            // The grandparent must be a ViewGroup; the centred FrameLayout params take effect when
            // it is a FrameLayout.
            ViewGroup container = (ViewGroup) recyclerView.getParent().getParent();
            container.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            recyclerView.setTag(emptyView);
            final View view = emptyView;
            // The observer is registered once, together with the view, and reacts only to
            // onChanged. Item-range notifications do not reach it, so visibility follows
            // notifyDataSetChanged.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    update(view, adapter);
                }
            });
        }
        // Runs on every call so that the first call already matches the current item count.
        update(emptyView, adapter);
    }

    private static void update(View emptyView, RecyclerView.Adapter<?> adapter) {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public static View create(Activity activity, PullToRefreshListView listView, int drawableRes, String text) {
        // Inflating against the list gives proper layout params without attaching the view, so the
        // caller decides where to add it.
        View view = activity.getLayoutInflater().inflate(R.layout.empty_image_view, listView, false);
        ((ImageView) view.findViewById(R.id.empty_image_view_img)).setImageResource(drawableRes);
        ((TextView) view.findViewById(R.id.empty_image_view_text)).setText(text);
        return view;
    }
}
