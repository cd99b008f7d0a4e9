/*
 * Exercises SignActivity, the roll-call screen for a course, against the local backend. It covers
 * loading the coach and student rows, selecting and signing them, setting the expected headcount,
 * adding students from a search screen, commenting on a signed student and handing over to scan
 * signing. Every screen is opened through openRoll, and rows are read through row, which builds a
 * fresh view from the adapter. Outcomes are checked through toasts, dialogs, started intents and
 * the parameters the backend last received for each endpoint. Activities that the sign screen asks
 * for are started by the tests themselves, and their results are fed back by hand.
 */
package com.caldetec.android.sportshappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.List;

import common.HttpRequestTask;

public class SignTest extends AppTestBase {

    /**
     * The wait treats a non-null adapter on the student list as the sign that the roll has loaded.
     */
    private SignActivity openRoll(String courseId) {
        loginAs("1001");
        SignActivity activity = start(SignActivity.class, new Intent().putExtra("courseID", courseId));
        waitFor(() -> list(activity, R.id.sign_studentListView).getAdapter() != null);
        return activity;
    }

    private static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Asks the adapter for a new view with no view to recycle. The result shows the adapter's
     * current data for any position, including rows not laid out on screen, and reflects changes
     * without waiting for a layout pass.
     */
    private static View row(Activity activity, int listId, int position) {
        ListView list = list(activity, listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * View.findViewById returns the view itself when its own id matches, which is why text can be
     * given the message view together with its own id.
     */
    private void confirmDialog(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.findViewById(R.id.confirm_dialog_msgView), R.id.confirm_dialog_msgView));
        // Clicking OK runs whatever the screen does next, which may be the request itself or a
        // further check.
        dialog.findViewById(R.id.confirm_dialog_okBtn).performClick();
    }

    @Test
    public void rollInPinyinOrderSignsTheSelected() {
        SignActivity activity = openRoll("501");
        // The names are expected in the pinyin order of their readings.
        String[] names = {"陈静", "李娜", "王芳", "张伟", "赵磊"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], text(row(activity, R.id.sign_studentListView, i), R.id.item_sign_nameView));
        }
        ((CheckBox) activity.findViewById(R.id.sign_coachCheckbox)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.sign_studentCheckBox)).setChecked(true);
        // The count covers students only. Checking both boxes gives 5, the five students, while
        // the confirm dialog below reports the one coach separately.
        waitFor(() -> "已选择5人".equals(text(activity.getWindow().getDecorView(), R.id.sign_selectNum)));
        ((CheckBox) row(activity, R.id.sign_studentListView, 0).findViewById(R.id.item_sign_checkBox)).setChecked(false);
        // Unchecking one row's box changes the count at once, with no wait needed.
        assertEquals("已选择4人", text(activity.getWindow().getDecorView(), R.id.sign_selectNum));

        activity.findViewById(R.id.sign_okBtn).performClick();
        // One coach and four students: the two select-all boxes, minus the unchecked first row.
        confirmDialog("本次签到信息：\n\n教练：1人\n学员：4人");
        waitFor(() -> "点名成功.".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful roll call the selection is cleared and the count falls back to 0.
        waitFor(() -> "已选择0人".equals(text(activity.getWindow().getDecorView(), R.id.sign_selectNum)));
        assertEquals("1001", server.lastRequest("callTheRoll.php").get("coaches"));
        // The ids follow the displayed order with row 0 left out: rows 1 to 4 give 3002, 3003,
        // 3001 and 3005. They are therefore not sorted before sending.
        assertEquals("3002;3003;3001;3005", server.lastRequest("callTheRoll.php").get("students"));

        // Row 1 was in the signed batch, so once the roll reloads its state reads as signed.
        waitFor(() -> text(row(activity, R.id.sign_studentListView, 1), R.id.item_sign_stateView).equals("已签到"));
        // Row 0 was left out, so it still shows unsigned, together with its leave mark.
        assertEquals("未签到 请假", text(row(activity, R.id.sign_studentListView, 0), R.id.item_sign_stateView));
        ((CheckBox) activity.findViewById(R.id.sign_studentCheckBox)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.sign_studentCheckBox)).setChecked(true);
        ((CheckBox) row(activity, R.id.sign_studentListView, 4).findViewById(R.id.item_sign_checkBox)).setChecked(false);
        // With four of the five students now signed, toggling select-all off and on and then
        // unchecking row 4 leaves a single selection.
        assertEquals("已选择1人", text(activity.getWindow().getDecorView(), R.id.sign_selectNum));
    }

    @Test
    public void otherDayAsksFirstAndNothingSelectedSaysSo() {
        SignActivity activity = openRoll("502");
        activity.findViewById(R.id.sign_okBtn).performClick();
        // For course 502 the screen asks this confirmation first, even when nothing is selected.
        confirmDialog("确定签到非本天成员吗？");
        // Only after OK is the empty selection caught, on the device, so callTheRoll.php is never
        // requested.
        assertEquals("没有勾选任何人，请检查后再点击确认...", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("callTheRoll.php"));
    }

    @Test
    public void expectedHeadcountMustBePositive() {
        SignActivity activity = openRoll("501");
        EditText should = activity.findViewById(R.id.sign_shouldSignView);
        assertEquals("5", should.getText().toString());
        // Zero is rejected on the device: the toast appears at once and
        // postClassNumberCouldPeople.php has no recorded request.
        should.setText("0");
        activity.findViewById(R.id.sign_confirmBtn).performClick();
        assertEquals("您输入的应到人数错误，请检查后重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("postClassNumberCouldPeople.php"));

        should.setText("6");
        activity.findViewById(R.id.sign_confirmBtn).performClick();
        waitFor(() -> "已确认签到人数".equals(ShadowToast.getTextOfLatestToast()));
        // The accepted count is sent as the people field.
        assertEquals("6", server.lastRequest("postClassNumberCouldPeople.php").get("people"));
        // A freshly opened roll for the same course reads the stored count back and shows it as
        // confirmed, so the value outlives the screen.
        assertEquals("已确认", text(openRoll("501").getWindow().getDecorView(), R.id.sign_confirmTextView));
    }

    @Test
    public void cardStudentsAreAddedToTheRoll() {
        SignActivity activity = openRoll("501");
        // Course 501 starts with one card student, listed apart from the five regular rows.
        assertEquals(1, list(activity, R.id.sign_newAddedStudnetsListView).getAdapter().getCount());
        activity.findViewById(R.id.sign_addNewStudentBtn).performClick();
        Intent search = nextStarted(activity);
        // The search screen is started by hand from the intent the sign screen asked for, so it
        // receives the same extras.
        SearchOne4AllStudentsActivity searchActivity = start(SearchOne4AllStudentsActivity.class, search);
        ListView students = searchActivity.findViewById(R.id.search_stu_listView);
        waitFor(() -> students.getAdapter() != null && students.getAdapter().getCount() == 3);
        // One of the three comes up already checked. Clicking position 1 checks a second, so the
        // result list holds 2.
        assertEquals(1, students.getCheckedItemCount());
        students.performItemClick(null, 1, 1);
        // The result code and extras are read after finish, in the state in which the sign screen
        // would receive them.
        searchActivity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(searchActivity).getResultCode());
        Intent result = shadowOf(searchActivity).getResultIntent();
        assertEquals(2, ((List<?>) result.getSerializableExtra("RESULT_ADDED_STU_LIST")).size());

        // receiveResult delivers the result to the sign screen's onActivityResult, matched to the
        // original request intent as on a real return.
        shadowOf(activity).receiveResult(search, Activity.RESULT_OK, result);
        assertEquals(2, list(activity, R.id.sign_newAddedStudnetsListView).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sign_newAddedTitle).getVisibility());
    }

    @Test
    public void signedStudentIsCommented() throws Exception {
        // Signs student 3001 for course 501 through the app's own request helper before the screen
        // opens. The roll then loads with that student already signed and the comment action
        // offered.
        HttpRequestTask.post(ApiRequestBuilder.build(context(), "http://www.courses.example/clientapi/callTheRoll.php",
                new String[]{"uid", "coaches", "students", "courseID"}, new String[]{"1001", "", "3001", "501"}));
        SignActivity activity = openRoll("501");
        // Row 3 is student 3001 in the pinyin order checked above.
        View zhangWei = row(activity, R.id.sign_studentListView, 3);
        assertEquals("点评", text(zhangWei, R.id.item_sign_commentView));
        // A tap on the row produces the comment screen's intent, and the test starts that screen
        // by hand from it.
        zhangWei.performClick();
        CommentStuActivity comment = start(CommentStuActivity.class, nextStarted(activity));
        comment.findViewById(R.id.comment_stu_okBtn).performClick();
        // An empty comment is refused on the device with a toast, and the screen stays open.
        assertEquals("请填写点评内容", ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.comment_stu_editText)).setText("进步很快");
        comment.findViewById(R.id.comment_stu_okBtn).performClick();
        waitFor(comment::isFinishing);
        assertEquals("3001", server.lastRequest("postCommentStudent.php").get("studentID"));
        // Back on the roll, a freshly built row now reads as commented.
        assertEquals("已点评", text(row(activity, R.id.sign_studentListView, 3), R.id.item_sign_commentView));
    }

    @Test
    public void scanSignOpensWithTheRollAndClosesIt() {
        SignActivity activity = openRoll("501");
        activity.findViewById(R.id.sign_scanSignBtn).performClick();
        Intent scan = nextStarted(activity);
        // The intent carries the course id and the whole roll.
        assertEquals(ScanSignActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("501", scan.getStringExtra("courseID"));
        assertEquals(1, ((List<?>) scan.getSerializableExtra("coach")).size());
        // Six students: the five regular ones plus the one card student.
        assertEquals(6, ((List<?>) scan.getSerializableExtra("students")).size());
        // The sign screen finishes as it hands over to scanning.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedLoadShowsRetryThatLoadsAgain() throws Exception {
        // Bound to a free port and closed at once, so the address refuses connections and the
        // first load fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("sportshappy.server", "http://127.0.0.1:" + closed.getLocalPort());
        loginAs("1001");
        SignActivity activity = start(SignActivity.class, new Intent().putExtra("courseID", "501"));
        // The wait is on the retry button appearing in the view tree, which marks the failed load.
        waitFor(() -> activity.findViewById(R.id.failed_layout_retryBtn) != null);
        assertEquals("获取数据失败，请检查网络后重试...", ShadowToast.getTextOfLatestToast());

        System.setProperty("sportshappy.server", server.url());
        // Restoring the property before the click lets the retry's request reach the backend.
        activity.findViewById(R.id.failed_layout_retryBtn).performClick();
        waitFor(() -> list(activity, R.id.sign_studentListView) != null && list(activity, R.id.sign_studentListView).getAdapter() != null);
        // Five rows, because the card student sits in its own list and not in the main adapter.
        assertEquals(5, list(activity, R.id.sign_studentListView).getAdapter().getCount());
    }
}
