/*
 * Lists the names from R.array.cities in a titled dialog; a tap dismisses it and hands the chosen
 * name to the listener.
 */
package com.caldetec.android.sportshappy.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.caldetec.android.sportshappy.R;

public class LocationPicker {

    public static void show(Activity activity, final CitySelectListener listener) {
        final String[] cities = activity.getResources().getStringArray(R.array.cities);
        // A one-element array lets the click listener, created before the dialog exists, reach it
        // later, which a final local could not do.
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = DialogHelper.createListDialog(activity, "请选择城市", cities, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog[0].dismiss();
                listener.onCitySelected(cities[position]);
            }
        });
        dialog[0].show();
    }
}
