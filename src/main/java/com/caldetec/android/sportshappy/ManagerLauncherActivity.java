/*
 * Home screen for non-student roles: it shows the signed-in user's profile, a QR code, an
 * unread-notification badge and a grid of tiles that open other screens. onCreate binds the views
 * with ButterKnife, hooks up the pull-to-refresh listener and starts a refresh half a second
 * later, which calls loadUserInfo. A successful response goes through fillUserInfo, which fills
 * the header, stores the profile in userInfo and only then attaches the tile click listener.
 * onResume reloads the notification count every time the screen comes back to the front. Replies
 * from the profile editor and the notification list arrive in onActivityResult, which either
 * reloads the profile or clears the badge.
 */
package com.caldetec.android.sportshappy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import storage.StorageUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.WriterException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.utils.ActivityNavigator;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.caldetec.android.sportshappy.utils.AvatarLoader;
import com.caldetec.android.sportshappy.utils.QrCodeGenerator;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;
import com.caldetec.android.sportshappy.utils.ViewImageSaver;

import common.DeviceUtils;
import common.HttpRequestTask;
import common.JsonUtils;
import common.LogUtils;
import common.MapUtils;
import common.RandomUtils;
import common.ResourceUtils;
import common.ResponseCallback;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerLauncherActivity extends BaseActivity {

    private static final String TAG = "ManagerLauncherActivity";

    /**
     * Pull-to-refresh container; calling setRefreshing on it fires the listener set in
     * setListeners and so reloads the profile.
     */
    @BindView(R.id.manager_me_scrollView)
    PullToRefreshScrollView scrollView;
    @BindView(R.id.manager_me_avatar)
    ImageView avatarView;
    @BindView(R.id.manager_me_name)
    TextView nameView;
    @BindView(R.id.manager_me_desc)
    TextView descView;
    @BindView(R.id.manager_me_genderView)
    ImageView genderView;
    @BindView(R.id.manager_me_qr)
    ImageView qrView;
    @BindView(R.id.manager_me_shecule)
    LinearLayout scheduleLayout;
    @BindView(R.id.manager_me_class)
    LinearLayout classLayout;
    @BindView(R.id.manager_me_dynamic)
    LinearLayout dynamicLayout;
    @BindView(R.id.manager_me_crm)
    LinearLayout crmLayout;
    @BindView(R.id.manager_me_score)
    LinearLayout scoreLayout;
    @BindView(R.id.manager_me_news)
    LinearLayout newsLayout;
    @BindView(R.id.manager_me_more)
    LinearLayout moreLayout;
    @BindView(R.id.manager_me_shop)
    LinearLayout shopLayout;
    @BindView(R.id.launcher_alert)
    LinearLayout alertLayout;
    @BindView(R.id.launcher_red_dot)
    TextView redDotView;
    @BindView(R.id.manager_me_sports)
    TextView sportsView;
    @BindView(R.id.manager_me_website)
    TextView websiteView;
    @BindView(R.id.manager_me_addstu)
    LinearLayout addStuLayout;

    @BindView(R.id.manager_me_bg)
    FrameLayout bgLayout;

    /**
     * Profile fields from the last successful load plus a "sports" list; null until then, and
     * handed to the profile editor as a Serializable extra.
     */
    private Map<String, Object> userInfo;
    /**
     * Result of the CRM permission check, meaningful only once crmChecked is true.
     */
    private boolean crmEnabled = false;
    /**
     * Whether a CRM check has already completed; openCrm asks the server only while this is false.
     */
    private boolean crmChecked = false;

    /**
     * Request code for the profile editor; a RESULT_OK reply triggers a profile reload.
     */
    public static final int REQUEST_REFRESH = 0;
    /**
     * Request code for the notification list; a RESULT_OK reply hides the badge.
     */
    public static final int REQUEST_CLEAR_NEWS = 1;
    /**
     * Unread count from the last checkNews response; reset to 0 when the notification list returns
     * RESULT_OK.
     */
    private int newsCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manager_me3);
        ButterKnife.bind(this);
        setListeners();

        setRandomBackground();

        // The first load is started by entering the refresh state after a delay rather than by
        // calling loadUserInfo directly, so the pull-to-refresh spinner shows while the profile
        // loads.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.setRefreshing();
            }
        }, 500);

    }

    private void setRandomBackground() {
        // Picks a drawable by name, u_info_bg followed by the random number, and looks up its id
        // at runtime through ResourceUtils; this runs at creation and again after each successful
        // profile load.
        int i = RandomUtils.nextInt(0, 2);
        bgLayout.setBackgroundResource(ResourceUtils.getDrawableId(this, "u_info_bg" + i));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the front, so the badge picks up notifications read elsewhere.
        // After the notification list returns, onActivityResult hides the badge first and this
        // reload then applies the server's count.
        loadNewsCount();
    }

    @Override
    public View getEmptyView() {
        return null;
    }

    private void setListeners() {
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Every refresh, whether pulled by hand or started in code, reloads the whole
                // profile.
                loadUserInfo();
            }
        });
    }

    /**
     * 加载我的信息
     */
    private void loadUserInfo() {
        // The spinner is stopped before the result is checked, so it never stays on after a
        // failed, rejected or successful request.
        new HttpRequestTask(ManagerLauncherActivity.this, new ResponseCallback() {
            @Override
            public void onResponse(String result, String requestId) {
                scrollView.onRefreshComplete();
                // A null result means the request itself failed. Otherwise the status code
                // decides: 1 shows the profile and any other code shows the server's message.
                if (result == null) {
                    showToast("获取用户信息失败...");
                } else {
                    JSONObject json = JsonUtils.parse(result);
                    String status = JsonUtils.getCode(json);
                    String msg = JsonUtils.getText(json);
                    switch (Integer.parseInt(status)) {
                        case 1:
                            handleInfo(json);
                            // The background is re-randomized on every successful refresh, not
                            // only at creation.
                            setRandomBackground();
                            break;
                        default:
                            showToast(msg);
                            break;
                    }
                }

            }

            private void showToast(String msg) {
                ToastUtils.show(ManagerLauncherActivity.this, msg);
            }

            private void handleInfo(JSONObject json) {
                fillUserInfo(json);
            }

        }, true, false, null, -1, false, false).execute(
                ApiRequestBuilder.build(this,
                        "https://www.clubapp.example/clientapi/getUserInfo.php",
                        new String[]{"uid"},
                        new String[]{SessionUtils.getUid(this)}
                )
        );
    }

    /**
     * 设置个人信息到界面上
     *
     * @param json 服务器返回的json数据
     */
    private void fillUserInfo(JSONObject json) {
        JSONObject data = JsonUtils.getData(json);
        String[] keys = new String[]{
                "name",
                "teachTime",
                "classNum",
                "avatar",
                "career",
                "addr",
                "gender",
                "city",
                "signature"
        };
        // Builds userInfo from the nine keys so the editor receives the raw strings under the same
        // names; MapUtils pairs keys and values by index.
        userInfo = MapUtils.toMap(keys, JsonUtils.getStrings(data, keys));
        JSONArray sports = JsonUtils.getArray(data, "sports");
        List<String> sportsList = new ArrayList<>();
        // A missing sports array leaves the list empty; an element that cannot be read is logged
        // and skipped.
        if (sports != null) {
            for (int j = 0; j < sports.length(); j++) {
                try {
                    sportsList.add(sports.get(j).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        userInfo.put("sports", sportsList);

        String name = JsonUtils.getString(data, "name");
        String avatar = JsonUtils.getString(data, "avatar");
        String signature = JsonUtils.getString(data, "signature");

        nameView.setText(name);
        descView.setText(signature);

        // Joins the sports with the "、" separator and then drops the trailing one: ["A","B"] gives
        // "A、B". An empty or missing array gives an empty string, which the length check guards.
        StringBuilder sb = new StringBuilder();
        if (sports != null) {
            for (int i = 0; i < sports.length(); i++) {
                try {
                    sb.append(sports.get(i));
                    sb.append("、");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        sportsView.setText(sb.toString());
        AvatarLoader.loadAvatar(this, avatarView, avatar);

        // Tile listeners are attached only here, after a successful load, so before the first load
        // succeeds, taps on the tiles, avatar and QR icon do nothing. Each refresh replaces them
        // with a fresh listener.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.manager_me_avatar:
                        openUInfoEdit();
                        break;
                    case R.id.manager_me_qr:
                        showQrCode();
                        break;
                    case R.id.manager_me_shecule:
                        openSchedule();
                        break;
                    case R.id.manager_me_class:
                        openClass();
                        break;
                    case R.id.manager_me_dynamic:
                        openPost();
                        break;
                    case R.id.manager_me_crm:
                        openCrm();

                        break;
                    case R.id.manager_me_score:
                        openScoreManage();
                        break;
                    // The alert bar and the news tile both open the notification list.
                    case R.id.launcher_alert:
                    case R.id.manager_me_news:
                        openNotify();
                        break;
                    case R.id.manager_me_more:
                        openMore();
                        break;
                    case R.id.manager_me_website:
                        showUnderConstruction();
                        break;
                    case R.id.manager_me_addstu:
                        openAddStudent();
                        break;
                    case R.id.manager_me_shop:
                        openShop();
                        break;
                }
            }
        };
        avatarView.setOnClickListener(l);
        qrView.setOnClickListener(l);
        scheduleLayout.setOnClickListener(l);
        classLayout.setOnClickListener(l);
        dynamicLayout.setOnClickListener(l);
        crmLayout.setOnClickListener(l);
        scoreLayout.setOnClickListener(l);
        newsLayout.setOnClickListener(l);
        alertLayout.setOnClickListener(l);
        shopLayout.setOnClickListener(l);
        moreLayout.setOnClickListener(l);
        websiteView.setOnClickListener(l);
        addStuLayout.setOnClickListener(l);

    }

    private void showUnderConstruction() {
        showMessage("制作中，敬请期待");
    }

    private void openShop() {
        Intent i_shop = new Intent(this, ShopActivity.class);
        this.startActivity(i_shop);
    }

    private void openAddStudent() {
        Intent i_addStudent = new Intent(this, AddNewStuActivity.class);
        this.startActivity(i_addStudent);
    }

    private void openSetting() {
        Intent i_settings = new Intent(this, SettingActivity.class);
        this.startActivity(i_settings);
    }

    private void openStatics() {
        Intent i_static = new Intent(this, StaticsActivity.class);
        this.startActivity(i_static);
    }

    private void openSignManage() {
        Intent i_signManage = new Intent(this, SignManageActivity.class);
        this.startActivity(i_signManage);
    }

    private void openExamInfo() {
        Intent i_exam = new Intent(this, ExamInfoActivity.class);
        this.startActivity(i_exam);
    }

    /**
     * 获取最新的通知条数
     */
    private void loadNewsCount() {
        // Uses the application context, and failures are only logged, so the badge check never
        // shows an error to the user.
        new HttpRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String result, String requestId) {
                if (result == null) {
                    LogUtils.log(TAG, "检查通知更新列表失败...");
                } else {
                    JSONObject json = JsonUtils.parse(result);
                    String status = JsonUtils.getCode(json);
                    if (status.equals("1")) {
                        JSONObject data = JsonUtils.getData(json);
                        String news = JsonUtils.getString(data, "news");
                        // The count arrives as a string under "news"; a positive value is written
                        // into the red dot and zero hides it. Only status "1" touches the badge;
                        // other codes and a null result leave it as it was.
                        newsCount = Integer.parseInt(news);
                        if (newsCount > 0) {
                            redDotView.setText(newsCount + "");
                            redDotView.setVisibility(View.VISIBLE);
                        } else {
                            redDotView.setVisibility(View.GONE);
                        }

                    }
                }

            }
        }, true, false, null, -1, false, false).execute(ApiRequestBuilder.build(this,
                "https://www.clubapp.example/clientapi/checkNews.php",
                new String[]{
                        "os",
                        "deviceID",
                        "uid",
                        "apiversion"
                },
                new String[]{
                        "1",
                        DeviceUtils.getDeviceId(getApplicationContext()),
                        SessionUtils.getUid(this),
                        "2"
                }
        ));
    }


    private void openUInfoEdit() {
        Intent intent = new Intent(ManagerLauncherActivity.this, UInfoEditActivity.class);
        // The map is cast to Serializable for the extra. The editor's RESULT_OK comes back under
        // REQUEST_REFRESH and reloads the profile.
        intent.putExtra("info", (Serializable) userInfo);
        ActivityNavigator.startActivityForResult(this, intent, REQUEST_REFRESH);
    }

    private void openSchedule() {
        Intent i_sc = new Intent(this, ScheduleActivity.class);
        this.startActivity(i_sc);
    }

    private void openClass() {
        Intent i_c = new Intent(this, ClassActivity.class);
        this.startActivity(i_c);
    }

    private void openPost() {
        Intent i_pt = new Intent(this, PostActivity.class);
        this.startActivity(i_pt);
    }

    private void openCrm() {
        // The permission check is cached for the activity's lifetime. The first tap asks the
        // server, and the success callback calls openCrm again, so the cached branch then opens
        // the screen or shows the not-enabled toast.
        if (crmChecked) {
            if (crmEnabled) {
                Intent i_crm = new Intent(this, CRMManageActivity.class);
                this.startActivity(i_crm);
            } else {
                ToastUtils.show(this, "免费版暂未开通该模块");
            }
        } else {
            ApiClient.request(this, 1, "https://www.clubapp.example/clientapi/postiscangetcrm.php", TAG,
                    BaseBean.class, new String[]{"uid"},
                    new String[]{SessionUtils.getUid(this)}, new ApiClient.JsonCallback<BaseBean>() {
                        Dialog dialog;

                        @Override
                        public void onStart() {
                            dialog = showLoadingDialog(TAG, true, true);
                        }

                        @Override
                        public void onSuccess(BaseBean result) {
                            // Any response that parses counts as a completed check, and isOK
                            // decides whether the module is enabled. A network failure leaves
                            // crmChecked false, so the next tap asks again.
                            crmChecked = true;
                            crmEnabled = result.isOK();
                            openCrm();
                        }

                        @Override
                        public void onFailure(String msg) {
                            ToastUtils.show(ManagerLauncherActivity.this, "crm开通权限检查失败，请检查网络后重试");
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

    }

    private void openSendSms() {
        SendSMSActivity.start(this, null);
    }

    private void openSmallVideo() {
        Intent i_sv = new Intent(this, SmallVideoActivity.class);
        this.startActivity(i_sv);
    }

    private void openMore() {
        Intent i_m = new Intent(this, MoreActivity.class);
        this.startActivity(i_m);
    }

    private void openNotify() {
        // Started for a result so that a RESULT_OK reply clears the badge in onActivityResult.
        ActivityNavigator.startActivityForResult(this, new Intent(getApplicationContext(), NotifyActivity.class), REQUEST_CLEAR_NEWS);

    }

    private void showQrCode() {
        final View dialogView = getLayoutInflater().inflate(R.layout.qr_code_dialog, null);
        TextView nameTextView = dialogView.findViewById(R.id.qr_code_dialog_nameView);
        ImageView avatarImageView = dialogView.findViewById(R.id.qr_code_dialog_avatarView);
        ImageView qrImageView = dialogView.findViewById(R.id.qr_code_dialog_arView);
        // Before the first profile load userInfo is null, and the dialog keeps the layout's
        // default name and avatar.
        if (userInfo != null) {
            nameTextView.setText(userInfo.get("name").toString());
            AvatarLoader.loadAvatar(this, avatarImageView, userInfo.get("avatar").toString());
        }

        // If encoding fails, the QR image stays empty and the dialog still opens.
        try {
            qrImageView.setImageBitmap(QrCodeGenerator.createQrCode(SessionUtils.getQrCodeContent(ManagerLauncherActivity.this), 500));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        qrImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press saves a snapshot of the whole dialog, name and avatar included, as
                // a JPEG named by the current time in milliseconds in the picture directory, then
                // shows the path.
                File saveFile = new File(StorageUtils.getPictureDirectory(ManagerLauncherActivity.this), System.currentTimeMillis() + ".jpg");
                dialogView.buildDrawingCache();
                ViewImageSaver.save(dialogView, saveFile.getAbsolutePath());
                ToastUtils.show(ManagerLauncherActivity.this, "已存储到手机：" + saveFile.toString());
                return true;
            }
        });
        Dialog dialog = new Dialog(ManagerLauncherActivity.this, R.style.custom_window_dialog);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    private void openScoreManage() {
        Intent intent = new Intent(this, ManagerScoreManageActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two request codes are checked on their own, and only RESULT_OK replies change
        // anything.
        if (requestCode == REQUEST_REFRESH) {
            if (resultCode == RESULT_OK) {
                scrollView.setRefreshing();
            }
        }
        if (requestCode == REQUEST_CLEAR_NEWS) {
            if (resultCode == RESULT_OK) {
                redDotView.setVisibility(View.GONE);
                newsCount = 0;
            }
        }
    }
}
