/*
 * Builds and shows a confirm dialog at once and returns it so the caller can dismiss it later.
 * Each button first dismisses the dialog and then calls its optional listener with the clicked
 * button view. Closing the dialog any other way, such as with Back, calls neither listener.
 */
package com.caldetec.android.sportshappy.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caldetec.android.sportshappy.R;

public class DialogUtils {

    public static Dialog confirm(Context context, String message, final View.OnClickListener okListener,
                                 final View.OnClickListener cancelListener) {
        final Dialog dialog = new Dialog(context, R.style.custom_window_dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.confirm_dialog, null);
        ((TextView) view.findViewById(R.id.confirm_dialog_msgView)).setText(message);
        view.findViewById(R.id.confirm_dialog_okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener may open another dialog without this one
                // still on screen.
                dialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        view.findViewById(R.id.confirm_dialog_cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        dialog.setContentView(view);
        dialog.show();
        return dialog;
    }
}
