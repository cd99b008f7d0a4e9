/*
 * BaseActivity subclass with no members; behavior is all inherited.
 */
package com.caldetec.android.sportshappy;

public class PostActivity extends BaseActivity {
}
