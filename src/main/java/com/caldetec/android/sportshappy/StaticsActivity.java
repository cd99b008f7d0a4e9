/*
 * Inherits all behavior from BaseActivity; no members are declared here.
 */
package com.caldetec.android.sportshappy;

public class StaticsActivity extends BaseActivity {
}
