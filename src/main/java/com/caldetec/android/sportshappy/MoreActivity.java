/*
 * Empty screen class relying entirely on BaseActivity's inherited behavior.
 */
package com.caldetec.android.sportshappy;

public class MoreActivity extends BaseActivity {
}
