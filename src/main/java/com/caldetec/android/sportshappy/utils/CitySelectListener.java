/*
 * Receives the city string the user picked, exactly as LocationPicker takes it from its cities
 * array.
 */
package com.caldetec.android.sportshappy.utils;

public interface CitySelectListener {
    void onCitySelected(String city);
}
