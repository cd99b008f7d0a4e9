/*
 * Builds, but does not show, a dialog with an optional title above a one-line-per-item text list.
 * A tap only calls the caller's listener, so the listener must dismiss the dialog itself, as
 * LocationPicker does.
 */
package com.caldetec.android.sportshappy.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.R;

public class DialogHelper {

    public static Dialog createListDialog(Context context, String title, String[] items, AdapterView.OnItemClickListener listener) {
        Dialog dialog = new Dialog(context, R.style.custom_window_dialog);
        // Inflated without a parent; the dialog becomes its parent through setContentView below.
        View view = LayoutInflater.from(context).inflate(R.layout.list_dialog, null);
        TextView titleView = view.findViewById(R.id.list_dialog_titleView);
        // A null title hides the title view entirely instead of leaving an empty row above the
        // list.
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ListView listView = view.findViewById(R.id.list_dialog_listView);
        // The listener's position is the index into items, so callers map a tap straight back to
        // their array.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(listener);
        dialog.setContentView(view);
        return dialog;
    }

    public static Dialog createListDialog(Context context, String[] items, AdapterView.OnItemClickListener listener) {
        return createListDialog(context, null, items, listener);
    }
}
