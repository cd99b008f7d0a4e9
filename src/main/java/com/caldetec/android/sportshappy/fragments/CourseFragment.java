/*
 * Fragment type whose only content is the nested RollCallEvent.
 */
package com.caldetec.android.sportshappy.fragments;

import android.support.v4.app.Fragment;

public class CourseFragment extends Fragment {

    /**
     * 点名成功后发出的事件
     */
    public static class RollCallEvent {
        /**
         * Both counts are final, set once in the constructor.
         */
        private final int signedCount;
        private final int leaveCount;

        public RollCallEvent(int signedCount, int leaveCount) {
            this.signedCount = signedCount;
            this.leaveCount = leaveCount;
        }
    }
}
