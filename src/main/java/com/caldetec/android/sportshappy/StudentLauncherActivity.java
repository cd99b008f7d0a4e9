/*
 * BaseActivity subclass that adds no code beyond the base class.
 */
package com.caldetec.android.sportshappy;

public class StudentLauncherActivity extends BaseActivity {
}
