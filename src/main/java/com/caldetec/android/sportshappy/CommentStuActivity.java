/*
 * Screen for writing a comment on one student in one course. It reads studentID and courseID from
 * the launching intent, and on OK it posts the trimmed text with the session uid to the comment
 * endpoint. When the server accepts the comment, the screen broadcasts a CommentStuEvent on the
 * default EventBus and closes. On any failure it stays open and shows a toast.
 */
package com.caldetec.android.sportshappy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class CommentStuActivity extends BaseActivity {

    /**
     * Used as both the request tag and the loading-dialog tag, so cancelling the dialog cancels
     * this request.
     */
    private static final String TAG = "CommentStuActivity";

    private EditText editText;
    private String studentId;
    private String courseId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_stu);

        // Read once at creation; a missing extra stays null and is sent on as is.
        studentId = getIntent().getStringExtra("studentID");
        courseId = getIntent().getStringExtra("courseID");

        editText = findViewById(R.id.comment_stu_editText);
        findViewById(R.id.comment_stu_okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Trimmed first, so input made only of whitespace counts as empty and is rejected before
        // any request.
        String content = editText.getText().toString().trim();
        if (content.equals("")) {
            ToastUtils.show(this, "请填写点评内容");
            return;
        }
        // Keys and values are parallel arrays matched by index, so their order must stay aligned
        // when either changes.
        ApiClient.request(this, 1, "https://www.courses.example/clientapi/postCommentStudent.php", TAG,
                BaseBean.class, new String[]{"uid", "studentID", "courseID", "content"},
                new String[]{SessionUtils.getUid(this), studentId, courseId, content}, new ApiClient.JsonCallback<BaseBean>() {
                    // Kept per request so onFinish can dismiss the same dialog that onStart
                    // opened.
                    Dialog dialog;

                    @Override
                    public void onStart() {
                        dialog = showLoadingDialog(TAG);
                    }

                    @Override
                    public void onSuccess(BaseBean bean) {
                        // isOK needs msg code "1". Any other code keeps the screen open and shows
                        // the server's msg text.
                        if (bean.isOK()) {
                            // Posted before finish so subscribers learn which student and course
                            // pair received a comment.
                            EventBus.getDefault().post(new CommentStuEvent(studentId, courseId));
                            ToastUtils.show(CommentStuActivity.this, "点评成功");
                            finish();
                        } else {
                            ToastUtils.show(CommentStuActivity.this, bean.getMsg().getText());
                        }
                    }

                    @Override
                    public void onFailure(String msg) {
                        ToastUtils.show(CommentStuActivity.this, "点评失败，请检查网络后重试");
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

    /**
     * Immutable event carrying the two ids this screen was started with.
     */
    public static class CommentStuEvent {
        private final String studentId;
        private final String courseId;

        public CommentStuEvent(String studentId, String courseId) {
            this.studentId = studentId;
            this.courseId = courseId;
        }

        public String getStudentId() {
            return studentId;
        }

        public String getCourseId() {
            return courseId;
        }
    }
}
