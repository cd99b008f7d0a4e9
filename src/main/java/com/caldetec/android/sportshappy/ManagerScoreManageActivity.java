/*
 * BaseActivity subclass with an empty body; it inherits all behavior.
 */
package com.caldetec.android.sportshappy;

public class ManagerScoreManageActivity extends BaseActivity {
}
