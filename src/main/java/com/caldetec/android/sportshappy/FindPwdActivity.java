/*
 * Subclass of BaseActivity that declares nothing of its own.
 */
package com.caldetec.android.sportshappy;

public class FindPwdActivity extends BaseActivity {
}
