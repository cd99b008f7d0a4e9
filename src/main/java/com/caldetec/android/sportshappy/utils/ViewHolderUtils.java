package com.caldetec.android.sportshappy.utils;

import android.view.View;

public class ViewHolderUtils {

    public static ViewHolder getHolder(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(holder);
        }
        return holder;
    }
}
