/*
 * Hosts a TechDynamicsFragment in notify_container and reports RESULT_OK to the activity that
 * started it.
 */
package com.caldetec.android.sportshappy;

import android.os.Bundle;

import com.caldetec.android.sportshappy.fragments.TechDynamicsFragment;

public class NotifyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notify);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.notify_container, new TechDynamicsFragment())
                    .commit();
        }
        // Set on every creation, so unless something changes it later, the caller receives
        // RESULT_OK however this screen is closed.
        setResult(RESULT_OK);
    }
}
