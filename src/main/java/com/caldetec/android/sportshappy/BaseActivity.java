/*
 * Base class for the app's screens. It sets content from createContentView in onCreate, and if the
 * subclass has set nothing by onPostCreate, it falls back to getContentView. It also gives
 * subclasses loading dialogs whose cancellation cancels the tagged ApiClient request, plus message
 * and toast helpers. showLoadError shows a failure screen whose retry builds the content again
 * through createContentView. A main-looper Handler is shared with subclasses and cleared in
 * onDestroy.
 */
package com.caldetec.android.sportshappy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.ToastUtils;

public class BaseActivity extends FragmentActivity {

    /**
     * Bound to the main looper, so work posted through getHandler runs on the UI thread whatever
     * thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = createContentView();
        if (view != null) {
            setContentView(view);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so a subclass that called
        // setContentView itself leaves children here and skips this fallback.
        ViewGroup content = findViewById(android.R.id.content);
        View view = getContentView();
        if (content.getChildCount() == 0 && view != null) {
            setContentView(view);
        }
    }

    public View getEmptyView() {
        return getLayoutInflater().inflate(R.layout.empty_view, null);
    }

    /**
     * The default null means onCreate sets no view. The retry button in showLoadError calls this
     * again, so overriding it also enables retry.
     */
    public View createContentView() {
        return null;
    }

    public View getContentView() {
        return null;
    }

    public Handler getHandler() {
        return handler;
    }

    public Dialog showLoadingDialog(String tag) {
        return showLoadingDialog(tag, true, false);
    }

    /**
     * The tag is what ApiClient.cancel receives when the user cancels, so it must match the tag of
     * the request being shown. The one-argument overload lets the back key cancel but not a touch
     * outside.
     */
    public Dialog showLoadingDialog(final String tag, boolean cancelable, boolean cancelOnTouchOutside) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage("加载中...");
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ApiClient.cancel(BaseActivity.this, tag);
            }
        });
        dialog.show();
        return dialog;
    }

    public void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("确定", null)
                .show();
    }

    public void showToast(String message) {
        ToastUtils.show(this, message);
    }

    /**
     * Replaces the whole content with failed_layout. If createContentView returns null, retry does
     * nothing and the failure view stays.
     */
    public void showLoadError() {
        View failedView = getLayoutInflater().inflate(R.layout.failed_layout, null);
        failedView.findViewById(R.id.failed_layout_retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = createContentView();
                if (view != null) {
                    setContentView(view);
                }
            }
        });
        setContentView(failedView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops everything posted through getHandler so none of it runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }
}
