/*
 * Multi-select list of the students offered for a course. startForResult passes the course id and
 * the students already added. loadStudents then fetches the list and pre-checks every student
 * whose student_uid was among those added. Each tap copies the row's check state into that bean's
 * isadd flag. Once the list has loaded, finish returns the checked beans as RESULT_ADDED_STU_LIST
 * with RESULT_OK. Any request still tagged TAG is cancelled on destroy.
 */
package com.caldetec.android.sportshappy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.caldetec.android.sportshappy.entry.SearchOne4AllInfo;
import com.caldetec.android.sportshappy.utils.ActivityNavigator;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchOne4AllStudentsActivity extends BaseActivity {

    /**
     * Used as the request tag, the loading-dialog tag and the cancel tag in onDestroy, so all
     * three refer to the same request.
     */
    private static final String TAG = "SearchOne4AllStudentsActivity";

    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Kept in the same order as the adapter rows, so one list position indexes both the bean and
     * its row.
     */
    private List<SearchOne4AllInfo.DataBean> students = new ArrayList<>();
    /**
     * Set only after a successful load. Before then finish sets no result, so leaving early
     * reports the default RESULT_CANCELED with no data instead of an empty selection.
     */
    private boolean loaded = false;

    public static void startForResult(Activity activity, String courseId, List<SearchOne4AllInfo.DataBean> added, int requestCode) {
        Intent intent = new Intent(activity, SearchOne4AllStudentsActivity.class);
        intent.putExtra("courseID", courseId);
        // Copied into an ArrayList because putExtra needs a Serializable, which List itself is
        // not; the beans are Serializable.
        intent.putExtra("added", new ArrayList<>(added));
        ActivityNavigator.startActivityForResult(activity, intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_stu);

        listView = findViewById(R.id.search_stu_listView);
        // Multiple-choice mode makes the ListView keep the per-row check state that the click
        // listener reads.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView toggles the row before calling this listener, so isItemChecked
                // already gives the new state.
                students.get(position).setIsadd(listView.isItemChecked(position));
            }
        });

        loadStudents();
    }

    @SuppressWarnings("unchecked")
    private void loadStudents() {
        // Matching is by id only, so the passed beans need not be the same objects as the fetched
        // ones. Duplicate ids collapse in the set.
        final Set<String> addedIds = new HashSet<>();
        List<SearchOne4AllInfo.DataBean> added = (List<SearchOne4AllInfo.DataBean>) getIntent().getSerializableExtra("added");
        if (added != null) {
            for (SearchOne4AllInfo.DataBean item : added) {
                addedIds.add(item.getStudent_uid());
            }
        }
        String courseId = getIntent().getStringExtra("courseID");

        ApiClient.request(this, 1, "https://www.courses.example/clientapi/getOne4AllStudents.php", TAG,
                SearchOne4AllInfo.class, new String[]{"uid", "courseID"},
                new String[]{SessionUtils.getUid(this), courseId}, new ApiClient.JsonCallback<SearchOne4AllInfo>() {
                    Dialog dialog;

                    @Override
                    public void onStart() {
                        dialog = showLoadingDialog(TAG);
                    }

                    @Override
                    public void onSuccess(SearchOne4AllInfo info) {
                        if (info.isOK()) {
                            // addAll appends, which relies on students being empty; it starts
                            // empty and this is the only load per creation.
                            students.addAll(info.getData());
                            // Worked example: fetched A, B, C with B's uid among the added gives
                            // rows A, B, C, with only row 1 checked and only B.isadd true.
                            for (int i = 0; i < students.size(); i++) {
                                SearchOne4AllInfo.DataBean item = students.get(i);
                                item.setIsadd(addedIds.contains(item.getStudent_uid()));
                                adapter.add(item.getName());
                                // Matches the ListView's check state to isadd, so later taps
                                // toggle from the right starting point.
                                listView.setItemChecked(i, item.isIsadd());
                            }
                            loaded = true;
                        } else {
                            ToastUtils.show(SearchOne4AllStudentsActivity.this, info.getMsg().getText());
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(SearchOne4AllStudentsActivity.this, "获取学员列表失败，请检查网络后重试");
                    }

                    @Override
                    public void onFinish() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void finish() {
        // Overriding finish, rather than only the back key, sets the result on every exit path
        // that calls finish.
        if (loaded) {
            ArrayList<SearchOne4AllInfo.DataBean> result = new ArrayList<>();
            // Checked students come back in fetched order. A previously added student missing from
            // the fetched list is not returned.
            for (SearchOne4AllInfo.DataBean item : students) {
                if (item.isIsadd()) {
                    result.add(item);
                }
            }
            Intent data = new Intent();
            data.putExtra("RESULT_ADDED_STU_LIST", result);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still tagged TAG when the screen is destroyed.
        ApiClient.cancel(this, TAG);
    }
}
