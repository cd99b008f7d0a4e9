/*
 * Bare BaseActivity subclass; it adds no views, fields or methods.
 */
package com.caldetec.android.sportshappy;

public class ClassActivity extends BaseActivity {
}
