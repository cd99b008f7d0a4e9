/*
 * Empty subclass of BaseActivity; nothing is overridden or added here.
 */
package com.caldetec.android.sportshappy;

public class QuickGuideActivity extends BaseActivity {
}
