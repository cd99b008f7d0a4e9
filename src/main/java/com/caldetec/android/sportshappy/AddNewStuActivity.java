/*
 * BaseActivity subclass with no members of its own; all behavior is inherited.
 */
package com.caldetec.android.sportshappy;

public class AddNewStuActivity extends BaseActivity {
}
