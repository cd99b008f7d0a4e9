/*
 * BaseActivity subclass left empty; all behavior comes from the parent.
 */
package com.caldetec.android.sportshappy;

public class ScheduleActivity extends BaseActivity {
}
