/*
 * Bare subclass of BaseActivity with no body of its own.
 */
package com.caldetec.android.sportshappy;

public class RegActivity extends BaseActivity {
}
