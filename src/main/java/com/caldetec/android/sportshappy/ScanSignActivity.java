/*
 * Inherits everything from BaseActivity and declares no members itself.
 */
package com.caldetec.android.sportshappy;

public class ScanSignActivity extends BaseActivity {
}
