/*
 * Empty BaseActivity subclass; everything comes from the base class.
 */
package com.caldetec.android.sportshappy;

public class ExamInfoActivity extends BaseActivity {
}
