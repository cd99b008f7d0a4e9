package com.caldetec.android.sportshappy.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class EmptyViewUtils2 {

    public static View create(Activity activity, PullToRefreshListView listView, int drawableRes, String text) {
        View view = activity.getLayoutInflater().inflate(R.layout.empty_image_view, listView, false);
        ((ImageView) view.findViewById(R.id.empty_image_view_img)).setImageResource(drawableRes);
        ((TextView) view.findViewById(R.id.empty_image_view_text)).setText(text);
        return view;
    }
}
