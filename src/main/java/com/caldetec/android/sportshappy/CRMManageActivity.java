/*
 * Screen with no code of its own beyond what BaseActivity provides.
 */
package com.caldetec.android.sportshappy;

public class CRMManageActivity extends BaseActivity {
}
