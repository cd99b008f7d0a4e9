/*
 * Empty class extending BaseActivity; it adds nothing of its own.
 */
package com.caldetec.android.sportshappy;

public class SmallVideoActivity extends BaseActivity {
}
