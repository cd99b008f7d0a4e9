/*
 * Empty subclass of BaseActivity; all behavior is inherited.
 */
package com.caldetec.android.sportshappy;

public class SettingActivity extends BaseActivity {
}
