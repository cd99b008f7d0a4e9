/*
 * Shows a client's follow-up records in a refreshable list and lets the user add a record through
 * a dialog. LazyLoadFragment calls initData once per view. initData reads the arguments, builds
 * the list and its listeners, and then either shows the records passed in or starts a refresh that
 * fetches them. The fetch and submit requests both carry TAG, so one cancel call stops either. A
 * successful submit cancels pending requests and refreshes the list. A successful fetch replaces
 * the shared follows list in place and posts the whole client info on EventBus.
 */
package com.caldetec.android.sportshappy.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.caldetec.android.sportshappy.BaseActivity;
import com.caldetec.android.sportshappy.CrmClientInfoActivity;
import com.caldetec.android.sportshappy.R;
import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.entry.CrmClientInfo;
import com.caldetec.android.sportshappy.ui.XRecyclerAdapter;
import com.caldetec.android.sportshappy.ui.XRecyclerView;
import com.caldetec.android.sportshappy.ui.XSwipeRefreshLayout;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.EmptyViewUtils;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;

import common.LogUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FollowListFragment extends LazyLoadFragment {

    /**
     * Bundle keys written by newInstance and read back by loadArguments.
     */
    public static final String DATA_KEY = "data";
    public static final String ID_KEY = "id";

    private static final String TAG = "FollowListFragment";
    /**
     * Starts true. loadArguments clears it when client info was passed in, and initData then shows
     * that data instead of fetching.
     */
    private boolean needsFetch = true;
    /**
     * Sent with every fetch and submit request. It comes from the arguments and may be null if
     * none was supplied.
     */
    private String studentId;

    @BindView(R.id.client_details_follow_refreshLayout)
    XSwipeRefreshLayout refreshLayout;
    @BindView(R.id.client_details_follow_recyclerView)
    XRecyclerView recyclerView;
    @BindView(R.id.client_details_follow_add)
    Button addBtn;
    private XRecyclerAdapter<FollowViewHolder> adapter;
    /**
     * The adapter reads this list for every bind and count. It is only changed in place with clear
     * then addAll, so the adapter never holds a stale list.
     */
    private List<CrmClientInfo.DataBean.FollowdataBean> follows = new ArrayList<>();


    /**
     * A null crmClientInfo is allowed. It leaves needsFetch true, so the fragment fetches records
     * on its first visible initialisation.
     */
    public static Fragment newInstance(CrmClientInfo crmClientInfo, String studentId) {
        Fragment fragment = new FollowListFragment();
        Bundle args = new Bundle();
        args.putSerializable(DATA_KEY, crmClientInfo);
        args.putString(ID_KEY, studentId);
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.client_details_follow, container, false);
        // The @BindView fields are bound here, before initData runs, because LazyLoadFragment only
        // calls initData once getView() is non-null.
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * initData runs again whenever the view is recreated, so clearing follows first stops records
     * being added twice. With no passed info, the list and needsFetch keep their current values.
     */
    private void loadArguments() {
        Bundle arguments = getArguments();
        CrmClientInfo crmClientInfo = (CrmClientInfo) arguments.getSerializable(DATA_KEY);
        studentId = arguments.getString(ID_KEY);
        if (crmClientInfo != null){
            needsFetch = false;
            follows.clear();
            follows.addAll(crmClientInfo.getData().getFollowdata());
        }
    }

    private void setupRecyclerView() {
        recyclerView.setRefreshLayout(refreshLayout);
        recyclerView.init();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is built on every initData. createHolder inflates with attachToRoot false
        // because RecyclerView attaches the item itself. bindHolder looks up the record by
        // position in follows.
        adapter = new XRecyclerAdapter<FollowViewHolder>(getActivity()) {

            @Override
            public FollowViewHolder createHolder(ViewGroup parent, int viewType) {
                return new FollowViewHolder(FollowListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.item_follow_info, parent, false));
            }

            @Override
            public void bindHolder(FollowViewHolder holder, int position) {
                CrmClientInfo.DataBean.FollowdataBean data = follows.get(position);
                holder.nameView.setText(data.getName());
                holder.timeView.setText(data.getTime());
                holder.countView.setText(data.getCount());
            }

            @Override
            public int getItemCount() {
                return follows.size();
            }
        };
        // The recycler view is given the wrapped adapter that XRecyclerAdapter exposes. The fetch
        // callback notifies that same object after it changes follows.
        recyclerView.setAdapter(adapter.getAdapter());
    }

    private void bindListeners() {
        // This listener is the only caller of fetchFollowRecords, so every fetch goes through a
        // refresh.
        recyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFollowRecords();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
    }

    /**
     * A new dialog is built on each tap. The OK button trims the input and passes it, along with
     * the dialog, to submitFollowRecord. The dialog is dismissed only on success, so it stays open
     * after an empty input or a server error and the user can retry.
     */
    private void showAddDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.custom_window_dialog);
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.edit_info_dalog, null);
        final EditText editText = dialogView.findViewById(R.id.edit_info_dialog_editText);
        Button button = dialogView.findViewById(R.id.edit_info_dialog_okBtn);
        dialog.setContentView(dialogView);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = editText.getText().toString().trim();
                submitFollowRecord(dialog, content);
            }
        });
        dialog.show();
    }

    private void submitFollowRecord(final Dialog dialog, String content) {
        // Input that is only whitespace trims to "" and is treated as empty, for example "   ". A
        // toast is shown and no request is sent.
        if (content.equals("")) {
            ToastUtils.show(getContext(), "请填写跟进内容后再点击确定");
        } else {
            // Keys and values travel as parallel arrays, so their order must match: uid,
            // studentid, then content.
            ApiClient.request(getContext(), 1, "https://www.club-service.example/clientapi/postfollowrecord.php",
                    TAG, BaseBean.class, new String[]{"uid", "studentid", "content"},
                    new String[]{SessionUtils.getUid(getContext()), studentId, content},
                    new ApiClient.JsonCallback<BaseBean>() {
                        // Kept from onStart so that onFinish can dismiss the same loading dialog.
                        Dialog progressDialog;

                        @Override
                        public void onStart() {
                            progressDialog = ((BaseActivity) getActivity()).showLoadingDialog(TAG, true, true);
                        }

                        @Override
                        public void onSuccess(BaseBean o) {
                            // When isOK() is false, the server's message text is shown and the
                            // input dialog stays open.
                            if (o.isOK()) {
                                ToastUtils.show(getContext(), "添加跟进信息成功");
                                // On success the input dialog closes and the refresh is stopped.
                                // Every TAG request is cancelled, so an in-flight fetch cannot
                                // deliver a list without the new record. Then a new refresh
                                // reloads the records.
                                dialog.dismiss();
                                recyclerView.stopRefresh();
                                ApiClient.cancel(FollowListFragment.this.getContext(), TAG);
                                recyclerView.startRefresh();
                            } else {
                                ToastUtils.show(getContext(), o.getMsg().getText());
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtils.show(getContext(), "添加跟进信息失败，请检查网络后重试");
                        }

                        @Override
                        public void onFinish() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Asks for the client info of uid and studentId. On success the records are replaced and the
     * full info is broadcast. onFinish then runs whatever the outcome.
     */
    private void fetchFollowRecords() {
        ApiClient.request(getContext(), 1, "https://www.club-service.example/clientapi/postcrmstudentmessage.php", TAG, CrmClientInfo.class,
                new String[]{"uid", "studentid"}, new String[]{SessionUtils.getUid(getContext()), studentId}, new ApiClient.JsonCallback<CrmClientInfo>() {

                    @Override
                    public void onStart() {
                        recyclerView.beginLoading();
                    }

                    @Override
                    public void onSuccess(CrmClientInfo object) {
                        if (object.isOK()) {
                            // Clearing and adding keeps the same list instance the adapter reads,
                            // which notifyDataSetChanged relies on.
                            follows.clear();
                            follows.addAll(object.getData().getFollowdata());
                            adapter.getAdapter().notifyDataSetChanged();
                            // 更新所有数据
                            EventBus.getDefault().post(new CrmClientInfoActivity.CrmClientInfoEvent(object));
                        } else {
                            ToastUtils.show(getContext(), object.getMsg().getText());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Failures are logged with TAG and shown as a toast. The previous records
                        // stay in follows.
                        LogUtils.log(TAG, "error: " + error);
                        ToastUtils.show(getContext(), "获取数据失败，请检查网络后重试");
                    }

                    @Override
                    public void onFinish() {
                        // This runs after both success and failure. The empty view appears only
                        // when no records are held at all, so a failed fetch that still has
                        // earlier records leaves them on screen.
                        recyclerView.stopRefresh();
                        if (follows.size() == 0) {
                            EmptyViewUtils.showEmptyView(recyclerView, getActivity());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the fetch and the submit requests use TAG, so this cancels whichever is still
        // pending.
        ApiClient.cancel(getContext(), TAG);
    }

    @Override
    public void initData() {
        loadArguments();
        setupRecyclerView();
        bindListeners();
        if (needsFetch){
            recyclerView.startRefresh();
        } else if (follows.size() == 0){
            EmptyViewUtils.showEmptyView(recyclerView, getActivity());
        }
    }

    /**
     * Holds the three text views of one record row. The name goes into the role view, the count
     * into the content view and the time into the time view.
     */
    private class FollowViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;
        TextView countView;

        public FollowViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_follow_info_roleView);
            countView = itemView.findViewById(R.id.item_follow_info_contentView);
            timeView = itemView.findViewById(R.id.item_follow_info_timeView);
        }
    }
}
