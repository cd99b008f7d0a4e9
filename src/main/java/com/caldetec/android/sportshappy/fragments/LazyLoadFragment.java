/*
 * Defers a subclass's setup to initData until the fragment is visible to the user and has a view,
 * and runs it at most once per view. The call can come from setUserVisibleHint, as when the
 * fragment sits in a pager, or from onResume, whichever first sees both conditions. The
 * initialized flag blocks a second call and is reset in onDestroyView, so a recreated view gets
 * initialised again. The other overrides only log.
 */
package com.caldetec.android.sportshappy.fragments;

import android.support.v4.app.Fragment;

import common.LogUtils;

public abstract class LazyLoadFragment extends Fragment {
    private static final String TAG = "XFragment";
    /**
     * Set just before initData is called. It is cleared by onDestroyView and resetInitialized.
     */
    private boolean initialized = false;


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The getView() check matters because the hint can arrive before onCreateView. In that
        // case onResume performs the initialisation later.
        if (isVisibleToUser && !initialized && getView() != null) {
            initialized = true;
            LogUtils.log(TAG, "doInitStuff:" + getClass().getSimpleName());
            initData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This covers fragments that are already visible when they resume, where no hint change
        // will follow.
        if (getUserVisibleHint() && !initialized) {
            initialized = true;
            LogUtils.log(TAG, "doInitStuff:" + getClass().getSimpleName());
            initData();
        }
    }

    /**
     * Implement a lazy load strategy.
     */
    public abstract void initData();

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.log(TAG, "onDetach:\t" + getClass().getSimpleName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        initialized = false;
        LogUtils.log(TAG, "onDstroyView:\t" + getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.log(TAG, "onPause:\t" + getClass().getSimpleName());
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.log(TAG, "onStop:\t" + getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.log(TAG, "onDestroy:\t" + getClass().getSimpleName());
    }

    /**
     * Clearing the flag lets initData run again at the next resume or visible hint.
     */
    public void resetInitialized() {
        initialized = false;
    }
}
