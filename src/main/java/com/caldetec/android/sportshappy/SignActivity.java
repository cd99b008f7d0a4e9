/*
 * Runs the roll-call screen for one course. It loads the course's coaches, enrolled students and
 * card-added students from the server and turns each into a map of attribute strings. It shows
 * them in three lists with selection boxes, then sends the ids of rows that are selected but not
 * yet signed. createContentView fixes the order: read the course id, find the views, bind the
 * group checkboxes, then load. Adapters and button listeners are built only inside a successful
 * load response. All three lists share the map keys "select" and "isSign", which the counting,
 * joining and submitting methods read and write in place.
 */
package com.caldetec.android.sportshappy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.entry.SearchOne4AllInfo;
import com.caldetec.android.sportshappy.fragments.CourseFragment;
import com.caldetec.android.sportshappy.ui.ScrollFitListView;
import com.caldetec.android.sportshappy.utils.ActivityNavigator;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.caldetec.android.sportshappy.utils.DialogUtils;
import com.caldetec.android.sportshappy.utils.PinyinUtils;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;
import com.caldetec.android.sportshappy.utils.ViewHolderUtils;

import common.DeviceUtils;
import common.HttpRequestTask;
import common.JsonUtils;
import common.LogUtils;
import common.MapUtils;
import common.ResponseCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * createContentView, an override of BaseActivity, builds the whole screen. EventBus registration
 * in onCreate and unregistration in onDestroy bracket the period in which onCommentStuSuccess can
 * receive events.
 */
public class SignActivity extends BaseActivity {

    /**
     * Matched in onActivityResult: a RESULT_OK with this code marks scanned ids as selected, and
     * REQUEST_ADD_STUDENT (the code given to SearchOne4AllStudentsActivity.startForResult)
     * replaces the card-student list.
     */
    public static final int REQUEST_SCAN = 1;
    public static final int REQUEST_ADD_STUDENT  = 2;

    private static final String TAG = "SignActivity";

    /**
     * Inflated with a null parent in initViews and handed back from createContentView as the
     * screen's root.
     */
    private View contentView;
    private ImageButton backBtn;
    private Button okBtn;
    private Button scanSignBtn;
    private CheckBox coachCheckBox;
    private CheckBox studentCheckBox;
    private CheckBox newAddedCheckBox;
    private ScrollFitListView coachListView;
    private ScrollFitListView studentListView;
    private TextView selectNum;
    private TextView newAddedSelectNum;
    private ScrollFitListView newAddedListView;

    private View newAddedTitle;

    private Button addNewStudentBtn;
    private Button addTryStuBtn;
    /**
     * Each load that succeeds replaces all three adapters. They read the list fields directly, so
     * code that changes row maps in place must call notifyDataSetChanged on the matching adapter.
     */
    private BaseAdapter coachAdapter;
    private BaseAdapter studentAdapter;
    private BaseAdapter newAddedAdapter;

    private EditText shouldSignView;
    private TextView confirmTextView;
    private TextView confirmBtn;



    /**
     * Read from the "courseID" intent extra. It is sent with every request, stamped into each row
     * map, and compared with the course id carried by comment events.
     */
    private String courseId;

    /**
     * Each row is a map keyed by server attribute names plus local keys such as "select". The
     * counting methods call toString on "select" and "isSign", so every row in these lists must
     * carry both keys with non-null values.
     */
    private List<Map<String,Object>> coachList = new ArrayList<Map<String,Object>>();
    private List<Map<String,Object>> studentList = new ArrayList<Map<String, Object>>();
    /**
     * Card students, either loaded from "cardstudents" or rebuilt from the add-student result.
     * They are merged with studentList when scanning and when submitting.
     */
    private List<Map<String,Object>> newAddedList = new ArrayList<Map<String, Object>>();

    /**
     * Kept parallel to newAddedList as DataBean objects and passed to the search screen. Both are
     * cleared and refilled together on load, and this list is replaced wholesale by the
     * add-student result.
     */
    private List<SearchOne4AllInfo.DataBean> addedStudentData = new ArrayList<SearchOne4AllInfo.DataBean>();

    /**
     * Overwritten from the response's "isToday" field on each load. Any value other than 1 makes
     * confirmSign ask for an extra confirmation before submitting.
     */
    private int signFlag = 1; //1表示今天， 0表示非本天，默认为本天

    /**
     * Loaded from "peoplestatus" and set to 1 after the headcount is accepted. It only decides
     * which text confirmTextView shows.
     */
    private int peopleStatus = 0;       //0表示未被确认，1表示已被确认

    private int isToday = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the bus drops this activity when it is
        // destroyed.
        EventBus.getDefault().register(this);
    }

    private void readCourseIdExtra() {
        // Stays null if the launching intent has no "courseID" extra.
        courseId = getIntent().getStringExtra("courseID");
    }

    @SuppressLint("InflateParams")
	private void initViews() {
		contentView = getLayoutInflater().inflate(R.layout.sign, null);

        backBtn = contentView.findViewById(R.id.sign_backBtn);
        okBtn = contentView.findViewById(R.id.sign_okBtn);
        scanSignBtn = contentView.findViewById(R.id.sign_scanSignBtn);
        coachCheckBox = contentView.findViewById(R.id.sign_coachCheckbox);
        studentCheckBox = contentView.findViewById(R.id.sign_studentCheckBox);
        newAddedCheckBox = contentView.findViewById(R.id.sign_newAddedCheckBox);
        coachListView = contentView.findViewById(R.id.sign_coachListView);
        studentListView = contentView.findViewById(R.id.sign_studentListView);
        newAddedListView = contentView.findViewById(R.id.sign_newAddedStudnetsListView);
        selectNum = contentView.findViewById(R.id.sign_selectNum);
        newAddedSelectNum = contentView.findViewById(R.id.sign_newAdded_selectNum);

        newAddedTitle = contentView.findViewById(R.id.sign_newAddedTitle);

        addNewStudentBtn = contentView.findViewById(R.id.sign_addNewStudentBtn);
        addTryStuBtn = contentView.findViewById(R.id.sign_addTryStuBtn);

        shouldSignView = contentView.findViewById(R.id.sign_shouldSignView);
        confirmBtn = contentView.findViewById(R.id.sign_confirmBtn);
        confirmTextView = contentView.findViewById(R.id.sign_confirmTextView);
	}

    /**
     * Builds the three adapters. Coach rows use a plain item view with code 4. Student and
     * card-student rows use checkable views with codes 5 and 32, each given a listener that
     * refreshes its own counter. It then sets the card section's visibility and the confirmation
     * text, and prefills the expected headcount.
     */
    private void setupAdapters() {
        coachAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return coachList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getItem and getItemId return placeholders, so the list views rely only on
                // getCount and getView.
                convertView = ViewHolderUtils.getItemView(SignActivity.this, convertView, coachList, position, 4);
                return convertView;
            }
        };

        coachListView.setAdapter(coachAdapter);

        studentAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return studentList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = ViewHolderUtils.getCheckableItemView(SignActivity.this, convertView, studentList, position, 5, new SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        // Recounted from the whole list on every change, so rows that are already
                        // signed do not count even while still ticked. For example, 3 ticked with
                        // 1 signed shows 2.
                        int count = getUnsignedSelected(studentList).size();
                        selectNum.setText(String.format("已选择%d人", count));
                    }
                });
                return convertView;
            }
        };
        studentListView.setAdapter(studentAdapter);

        newAddedAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return newAddedList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                convertView = ViewHolderUtils.getCheckableItemView(SignActivity.this, convertView, newAddedList, position, 32, new SelectionListener() {
                    @Override
                    public void onSelectionChanged() {
                        int count = getUnsignedSelected(newAddedList).size();
                        newAddedSelectNum.setText(String.format("已选择%d人", count));
                    }
                });
                return convertView;
            }
        };
        newAddedListView.setAdapter(newAddedAdapter);

        // The card-student heading is hidden whenever the list is empty, so that section
        // disappears when no card students exist.
        if(newAddedList.size() > 0) {
            newAddedTitle.setVisibility(View.VISIBLE);
        } else {
            newAddedTitle.setVisibility(View.GONE);
        }

        if(peopleStatus == 1) {
            confirmTextView.setText("已确认");
        } else {
            confirmTextView.setText("请确认签到人数，以便统计签到率");
        }

        // Prefilled with the number of enrolled students only, not card students, and rewritten on
        // every successful load. With 12 enrolled and 2 card students it shows "12".
        shouldSignView.setText(studentList.size() + "");
    }

    /**
     * Attached only after a load succeeds, so the confirm, scan and add buttons do nothing until
     * then. Each reload replaces the earlier listeners instead of stacking them.
     */
    private void bindClickListeners() {
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSign();
            }
        });

        scanSignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanSign();
            }
        });

        addNewStudentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current addedStudentData so the search screen can show who is already
                // added; its result returns under REQUEST_ADD_STUDENT.
                SearchOne4AllStudentsActivity.startForResult(SignActivity.this, courseId, addedStudentData, REQUEST_ADD_STUDENT);
            }
        });

        addTryStuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Hands the coaches and a combined list of enrolled plus card students to ScanSignActivity. It
     * then finishes, so this screen closes once scanning starts.
     */
    private void openScanSign() {
        List<Map<String, Object>> stuList = new ArrayList<>();
        stuList.addAll(studentList);
        stuList.addAll(newAddedList);

        Intent intent = new Intent(this, ScanSignActivity.class);
        intent.putExtra("coach", (Serializable) coachList);
        intent.putExtra("students", (Serializable) stuList);
        intent.putExtra("courseID", courseId);
        ActivityNavigator.startActivity(this, intent);
        finish();
    }

    /**
     * Both branches end in submitRollCall. For a course that is not on today (signFlag not 1), the
     * user must first accept a confirmation dialog.
     */
    private void confirmSign() {
    	if (signFlag == 1) {			//本天
    		submitRollCall();
        } else {                        //非本天
        	DialogUtils.confirm(this, "确定签到非本天成员吗？",  new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitRollCall();
				}
			}, null);
        }

    }

    /**
     * Submits only when at least one row is selected and unsigned, otherwise it shows a toast. A
     * confirmation dialog lists the coach and student counts, and only its accept button sends the
     * request. On success it marks the sent rows as signed and reloads everything from the server.
     */
    private void submitRollCall() {
        LogUtils.debug("abc", "教练信息：" + coachList);
        if(hasUnsignedSelected()) {
            List<Map<String, Object>> studentListWithAdded = new ArrayList<Map<String, Object>>();
            studentListWithAdded.addAll(studentList);
            studentListWithAdded.addAll(newAddedList);
            final List<Map<String, Object>> coachSelected = getUnsignedSelected(coachList);
            // Card students are merged with enrolled students here, so both are counted and sent
            // as "students".
            final List<Map<String, Object>> studentSelected = getUnsignedSelected(studentListWithAdded);
            // The ids come from the filtered lists, so rows that are already signed are never sent
            // again. An empty coach selection produces an empty string.
            final String coachIds = joinSelectedIds(coachSelected);
            final String studentIds = joinSelectedIds(studentSelected);
            DialogUtils.confirm(this,
                    "本次签到信息：\n\n教练：" + coachSelected.size() + "人\n学员：" + studentSelected.size() + "人",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HttpRequestTask task = new HttpRequestTask(getApplicationContext(), new ResponseCallback() {
                                @Override
                                public void onResponse(String content, String requestId) {
                                    if(content == null) {
                                        ToastUtils.show(getApplicationContext(), "由于网络原因，点名结果发送失败...");
                                    } else {
                                        JSONObject root = JsonUtils.parse(content);
                                        String code = JsonUtils.getCode(root);
                                        String text = JsonUtils.getText(root);
                                        // Only code 1 counts as success. Any other code shows the
                                        // server's text and leaves the selection unchanged.
                                        switch(Integer.parseInt(code)) {
                                            case 1:
                                                showSuccess();
                                                break;
                                            default:
                                                showMessage(text);
                                                break;
                                        }
                                    }
                                }

                                private void showSuccess() {
                                    ToastUtils.show(getApplicationContext(), "点名成功.");
                                    // The posted event carries the number of students signed in
                                    // this submission, card students included, and 0 as its second
                                    // value.
                                    final CourseFragment.RollCallEvent event = new CourseFragment.RollCallEvent(studentSelected.size(), 0);
                                    EventBus.getDefault().post(event);
                                    for(int i = 0, size = coachSelected.size(); i < size; ++i) {
                                        // coachSelected and studentSelected hold the same map
                                        // objects as the displayed lists, so setting "isSign" here
                                        // updates the visible rows directly.
                                        coachSelected.get(i).put("isSign", true);
                                    }
                                    for(int i = 0, size = studentSelected.size(); i < size; ++i) {
                                        studentSelected.get(i).put("isSign", true);
                                    }
                                    coachAdapter.notifyDataSetChanged();
                                    studentAdapter.notifyDataSetChanged();
                                    // Reloading rebuilds every list from the server, which also
                                    // clears all "select" flags.
                                    loadCourseData();
                                }

                                private void showMessage(String text) {
                                    ToastUtils.show(getApplicationContext(), text);
                                }
                            }, R.string.my_app_name, false, false);
                            Map params = ApiRequestBuilder.build(
                                    SignActivity.this,
                                    "https://www.courses.example/clientapi/callTheRoll.php",
                                    new String[]{"os", "deviceID", "uid", "coaches", "students", "courseID"},
                                    new String[]{"1", DeviceUtils.getDeviceId(getApplicationContext()), SessionUtils.getUid(getApplicationContext()), coachIds, studentIds, courseId});
                            task.execute(params);
                        }
                    },
                    null)
                    .show();
        } else {
            ToastUtils.show(getApplicationContext(), "没有勾选任何人，请检查后再点击确认...");
        }
    }

    /**
     * Joins the ids of rows whose "select" is true with ";" and trims the trailing separator. For
     * ids 7 and 9 the builder holds "7;9;" and the result is "7;9". An empty list gives "".
     */
    private String joinSelectedIds(List<Map<String, Object>> list) {
        StringBuilder sb = new StringBuilder();
        Map<String, Object> item;
        for(int i = 0, size = list.size(); i < size; ++i) {
            item = list.get(i);
            if(Boolean.parseBoolean(item.get("select").toString())) {
                    sb.append(item.get("id"));
                    sb.append(";");
            }
        }
        if(sb.toString().length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns the original row maps, not copies, for rows that are selected and not yet signed.
     * Boolean.parseBoolean is true only for the text "true" in any case, so a server value such as
     * "1" in "isSign" counts as unsigned.
     */
    private List<Map<String, Object>> getUnsignedSelected(List<Map<String, Object>> list) {
        List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
        Map<String, Object> item;
        for(int i = 0, size = list.size(); i < size; ++i) {
            item = list.get(i);
            if(Boolean.parseBoolean(item.get("select").toString())) {
                if (!Boolean.parseBoolean(item.get("isSign").toString())) {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    /**
     * Uses the same test as getUnsignedSelected across coaches, students and card students,
     * stopping at the first match. It is true exactly when that method would find anything in the
     * three lists together.
     */
    private boolean hasUnsignedSelected() {
        Map<String, Object> item;

        for(int i = 0, size = coachList.size(); i < size; ++i) {
            item = coachList.get(i);
            if(Boolean.parseBoolean(item.get("select").toString())) {
                if (!Boolean.parseBoolean(item.get("isSign").toString())) {
                    return true;
                }
            }
        }

        for(int i = 0, size = studentList.size(); i < size; ++i) {
            item = studentList.get(i);
            if(Boolean.parseBoolean(item.get("select").toString())) {
                if (!Boolean.parseBoolean(item.get("isSign").toString())) {
                    return true;
                }
            }
        }

        for(int i = 0, size = newAddedList.size(); i < size; ++i) {
            item = newAddedList.get(i);
            if(Boolean.parseBoolean(item.get("select").toString())) {
                if (!Boolean.parseBoolean(item.get("isSign").toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches the course's coaches, students and card students. A null response or a code other
     * than 1 shows a toast and the load-error view and keeps the old lists. On success the three
     * lists are cleared and refilled in place, students are sorted, and adapters and button
     * listeners are rebuilt.
     */
    private void loadCourseData() {
        HttpRequestTask task =
                new HttpRequestTask(this, new ResponseCallback() {
                    @Override
                    public void onResponse(String content, String requestId) {
                        if(content == null) {
                            ToastUtils.show(getApplicationContext(), "获取数据失败，请检查网络后重试...");
                            showLoadError();
                        } else {
                            JSONObject root = JsonUtils.parse(content);
                            JSONObject data = JsonUtils.getObject(root, "data");
                            JSONObject msg = JsonUtils.getObject(root, "msg");
                            // The response is read as "data" and "msg", with the status code and
                            // text inside "msg".
                            int code = Integer.parseInt(JsonUtils.getString(msg, "code"));
                            String text = JsonUtils.getString(msg, "text");
                            if(code == 1) {

                                // Both fields share one try, so if "isToday" fails to parse,
                                // "peoplestatus" is skipped too and both keep their previous
                                // values.
                                try {
                                    signFlag = Integer.parseInt(JsonUtils.getString(data, "isToday").trim());
                                    peopleStatus = Integer.parseInt(JsonUtils.getString(data, "peoplestatus").trim());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // These local JSONArray names hide the list fields, which is why
                                // the fields below are reached through SignActivity.this.
                                JSONArray coachList = JsonUtils.getArray(data, "coach");
                                JSONArray studentList = JsonUtils.getArray(data, "students");
                                JSONArray cardStudents = JsonUtils.getArray(data, "cardstudents");
                                String[] attrsCoach = {"name", "avatar", "id", "isSign", "isToday"};
                                String[] attrsStudent = {"name", "avatar", "id",
                                        "gender", "age", "isAskForLeave", "isAbsence", "isSign", "try", "noClassRemain", "isComment", "left", "isLimit",
                                        "isToday"};
                                Map<String, Object> item;

                                //coach
                                SignActivity.this.coachList.clear();
                                // Every coach row starts unselected and gets the course id.
                                // "isSign" comes from the server, which the counting methods
                                // depend on.
                                for(int i = 0, size = coachList.length(); i < size; ++i) {
                                    item = MapUtils.toMap(attrsCoach, JsonUtils.getValues(coachList, attrsCoach, i));
                                    item.put("select", false);
                                    item.put("courseID", SignActivity.this.courseId);
                                    SignActivity.this.coachList.add(item);
                                }
                                //student
                                SignActivity.this.studentList.clear();
                                // Student rows also get "isOpen" set to false alongside the
                                // unselected state.
                                for(int i = 0, size = studentList.length(); i < size; ++i) {
                                    item = MapUtils.toMap(attrsStudent, JsonUtils.getValues(studentList, attrsStudent, i));
                                    item.put("select", false);
                                    item.put("isOpen", false);
                                    item.put("courseID", SignActivity.this.courseId);
                                    SignActivity.this.studentList.add(item);
                                }

                                //card students
                                SignActivity.this.newAddedList.clear();
                                // Cleared together with newAddedList so the two card-student lists
                                // stay the same length and order.
                                SignActivity.this.addedStudentData.clear();
                                for(int i = 0, size = cardStudents.length(); i < size; ++i) {
                                    item = MapUtils.toMap(attrsStudent, JsonUtils.getValues(cardStudents, attrsStudent, i));
                                    item.put("select", false);
                                    item.put("isOpen", false);
                                    item.put("courseID", SignActivity.this.courseId);
                                    SignActivity.this.newAddedList.add(item);
                                    LogUtils.info(TAG, "" + item);

                                    //被添加过的学员信息转换为对象，再传递到已添加的学员列表
                                    SearchOne4AllInfo.DataBean addedStuDataItem = new SearchOne4AllInfo.DataBean();
                                    addedStuDataItem.setAvatar(item.get("avatar").toString());
                                    // The "left" value is stored through setCagegory, and
                                    // onActivityResult reads it back via getCagegory into "left",
                                    // so the value survives the round trip through the search
                                    // screen.
                                    addedStuDataItem.setCagegory(item.get("left").toString());
                                    addedStuDataItem.setIsadd(true);
                                    addedStuDataItem.setName(item.get("name").toString());
                                    addedStuDataItem.setStudent_uid(item.get("id").toString());
                                    SignActivity.this.addedStudentData.add(addedStuDataItem);
                                }
                                //对学员列表用拼音排序
                                Collections.sort(SignActivity.this.studentList, new Comparator<Map<String, Object>>() {
                                    @Override
                                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                                        return compareByPinyin(o1, o2);
                                    }

                                    // Compares only the pinyin of each name's first character.
                                    // Names with the same first-character pinyin compare equal,
                                    // and Collections.sort is stable, so they keep their server
                                    // order.
                                    public int compareByPinyin(Map<String, Object> item1, Map<String, Object> item2) {
                                        String n1 = item1.get("name").toString().substring(0, 1);
                                        String n2 = item2.get("name").toString().substring(0, 1);
                                        return PinyinUtils.toPinyin(SignActivity.this, n1).compareTo(PinyinUtils.toPinyin(SignActivity.this, n2));
                                    }
                                });
                                // Adapters are recreated after the lists are refilled, and the
                                // headcount field and confirmation text are refreshed at the same
                                // time.
                                setupAdapters();
                                bindClickListeners();
                            } else {
                                ToastUtils.show(getApplicationContext(), text);
                                showLoadError();
                            }
                        }
                    }
                }, true, true, null, R.string.course_guys_info_get, true, false);
        Map params = ApiRequestBuilder.build(
                this,
                "https://www.courses.example/clientapi/getCoachAndStudentsInfo.php",
                new String[]{"os", "deviceID", "uid", "courseID"},
                new String[]{"1", DeviceUtils.getDeviceId(this), SessionUtils.getUid(this), courseId});
        task.execute(params);
    }

	/**
	 * The group checkboxes set "select" on every row of their list, signed rows included. The size
	 * check means an adapter is only touched once a load has filled that list, which happens after
	 * the adapters exist.
	 */
	private void bindEvents() {
		backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        coachCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(coachList.size() > 0) {
                    for(int i = 0, size = coachList.size(); i < size; ++i) {
                        coachList.get(i).put("select", isChecked);
                    }
                    coachAdapter.notifyDataSetChanged();
                }
            }
        });

        studentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(studentList.size() > 0) {
                    for(int i = 0, size = studentList.size(); i < size; ++i) {
                        studentList.get(i).put("select", isChecked);
                    }
                    studentAdapter.notifyDataSetChanged();
                }
            }
        });

        newAddedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(newAddedList.size() > 0) {
                    for(int i = 0, size = newAddedList.size(); i < size; ++i) {
                        newAddedList.get(i).put("select", isChecked);
                    }
                    newAddedAdapter.notifyDataSetChanged();
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitHeadcount();
            }
        });
	}

    /**
     * Reads the expected headcount. Text that does not parse leaves 0, and any value of 0 or below
     * is rejected with a toast. For example "  25 " is trimmed to 25 and sent as "people" along
     * with uid and courseid. Acceptance sets peopleStatus to 1 and shows the confirmed text.
     */
    private void submitHeadcount() {
        int should = 0;
        try {
            should = Integer.parseInt(shouldSignView.getText().toString().trim());
        } catch (Exception e) {}
        if(should <= 0) {
            showToast("您输入的应到人数错误，请检查后重新输入");
        } else {
            ApiClient.request(this, 1,
                    "https://www.courses.example/clientapi/postClassNumberCouldPeople.php", TAG,
                    BaseBean.class, new String[]{"uid", "courseid", "people"}, new String[]{SessionUtils.getUid(this), courseId, String.valueOf(should)}, new ApiClient.JsonCallback<BaseBean>() {
                        // Created in onStart and dismissed in onFinish, so this one callback
                        // object owns the loading dialog for the request's lifetime.
                        Dialog progressDialog;

                        @Override
                        public void onStart() {
                            progressDialog = showLoadingDialog(TAG);
                        }

                        @Override
                        public void onSuccess(BaseBean bean) {
                            // A failed server check shows the server's message and leaves
                            // peopleStatus unchanged.
                            if (bean.isOK()) {
                                peopleStatus = 1;
                                confirmTextView.setText("已确认");
                                showToast("已确认签到人数");
                            } else {
                                showToast(bean.getMsg().getText());
                            }
                        }

                        @Override
                        public void onFailure(String e) {
                            showToast("确认应签到人数失败，请检查网络后重试");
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
     * A scan result ticks every coach and enrolled-student row whose id is in the returned list;
     * card-student rows are not matched. An add-student result replaces addedStudentData and
     * rebuilds newAddedList from it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            // Ids are compared as strings against each row's "id" rendered with toString.
            List<String> ids = (List)data.getSerializableExtra("scan");
            for(Map<String, Object> m : coachList) {
                String coachId = m.get("id").toString();
                if(ids.contains(coachId)) {
                    m.put("select", true);
                }
            }
            for(Map<String, Object> m : studentList) {
                String stuId = m.get("id").toString();
                if(ids.contains(stuId)) {
                    m.put("select", true);
                }
            }
            coachAdapter.notifyDataSetChanged();
            studentAdapter.notifyDataSetChanged();
        }
        if(resultCode == RESULT_OK && requestCode == REQUEST_ADD_STUDENT) {
            addedStudentData = (List<SearchOne4AllInfo.DataBean>) data.getSerializableExtra("RESULT_ADDED_STU_LIST");
            newAddedList.clear();
            for (SearchOne4AllInfo.DataBean item : addedStudentData) {
                // Rebuilt rows use a fixed key set that includes "select", "isOpen" and "courseID"
                // directly. They have no "isAbsence", "isLimit" or "isToday" keys.
                String[] attrsStudent = {"name", "avatar", "id",
                        "gender", "age", "isAskForLeave", "isSign", "try", "noClassRemain", "isComment", "left", "select", "isOpen",
                        "courseID"};

                // Values line up with the keys by position. Returned students are preselected
                // ("select" true) and unsigned ("isSign" false), so they count toward the next
                // submission. For example, two returned beans give two ticked rows and a visible
                // heading.
                Object[] values = new Object[]{
                        item.getName(),
                        item.getAvatar(),
                        item.getStudent_uid(),
                        "male",
                        "1",
                        false,
                        false,
                        false,
                        false,
                        false,
                        item.getCagegory(),
                        true,
                        false,
                        courseId
                };

                Map<String,Object> map = MapUtils.toMap(attrsStudent, values);
                newAddedList.add(map);
            }
            newAddedAdapter.notifyDataSetChanged();

            if(newAddedList.size() > 0) {
                newAddedTitle.setVisibility(View.VISIBLE);
            } else {
                newAddedTitle.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Acts only for comment events about this course. It sets "isComment" on the first row with
     * the matching id in each of the student and card-student lists and refreshes that list.
     */
    @Subscribe
    public void onCommentStuSuccess(CommentStuActivity.CommentStuEvent event) {
        String stuId = event.getStudentId();
        String courseId = event.getCourseId();

        // The event's course id is the receiver of equals, so the event must carry a non-null
        // course id.
        if(courseId.equals(this.courseId)) {
            for (Map<String, Object> item : studentList) {
                if (item.get("id").toString().equals(stuId)) {
                    item.put("isComment", true);
                    studentAdapter.notifyDataSetChanged();
                    break;
                }
            }
            for (Map<String, Object> item : newAddedList) {
                if (item.get("id").toString().equals(stuId)) {
                    item.put("isComment", true);
                    newAddedAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The order matters: courseId must be read before loadCourseData uses it, and views must exist
     * before bindEvents attaches listeners. Loading comes last because its callback builds the
     * adapters.
     */
    @Override
	public View createContentView() {
        readCourseIdExtra();
        initViews();
        bindEvents();
		loadCourseData();
		return contentView;
	}

    /**
     * Passed to ViewHolderUtils when building checkable rows. The adapters' implementations
     * recompute and show the selected-unsigned count for their own list.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }
}
