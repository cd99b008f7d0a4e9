/*
 * Sets a PopupWindow's content and size and makes it focusable and closed by outside touches. The
 * background drawable is set because PopupWindow needs one for outside-touch and back-key
 * dismissal on older platforms.
 */
package com.caldetec.android.sportshappy.utils;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

public class PopupUtils {

    public static void setup(PopupWindow popupWindow, View contentView, int width, int height) {
        popupWindow.setContentView(contentView);
        popupWindow.setWidth(width);
        popupWindow.setHeight(height);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
    }
}
