/*
 * BaseActivity subclass with no fields or overrides.
 */
package com.caldetec.android.sportshappy;

public class SignManageActivity extends BaseActivity {
}
