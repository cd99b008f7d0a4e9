/*
 * Caches findViewById results by id for one item view. A lookup that found nothing is stored as
 * null and so is retried on the next call.
 */
package com.caldetec.android.sportshappy.utils;

import android.util.SparseArray;
import android.view.View;

public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public View findView(View itemView, int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
