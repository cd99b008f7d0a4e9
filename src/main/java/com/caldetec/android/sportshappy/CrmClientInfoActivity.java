/*
 * Hosts a FollowListFragment for the student named by the studentID extra, passing null as the
 * fragment's first argument.
 */
package com.caldetec.android.sportshappy;

import android.os.Bundle;

import com.caldetec.android.sportshappy.entry.CrmClientInfo;
import com.caldetec.android.sportshappy.fragments.FollowListFragment;

public class CrmClientInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crm_client_info);
        // Added only on first creation. After recreation the fragment manager restores the
        // existing fragment, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.crm_client_info_container,
                            FollowListFragment.newInstance(null, getIntent().getStringExtra("studentID")))
                    .commit();
        }
    }

    /**
     * Wraps one CrmClientInfo response so it can be delivered as an event.
     */
    public static class CrmClientInfoEvent {
        private final CrmClientInfo info;

        public CrmClientInfoEvent(CrmClientInfo info) {
            this.info = info;
        }
    }
}
