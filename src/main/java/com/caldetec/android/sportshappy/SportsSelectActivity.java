/*
 * Subclass of BaseActivity with an empty body and only inherited behavior.
 */
package com.caldetec.android.sportshappy;

public class SportsSelectActivity extends BaseActivity {
}
