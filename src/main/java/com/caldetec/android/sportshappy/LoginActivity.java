/*
 * Signs a user in by phone number and password and sends them to the student or manager home
 * screen. onCreate binds the views and then wires one shared click listener that dispatches by
 * view id to login, password recovery, registration or the quick guide. login checks both fields
 * and posts them with the device id. On success it stores the uid and role through SessionUtils
 * and AccountUtils; when the account has more than one club, a list dialog asks which club to use
 * and a second request switches to it before navigating. Either path ends by starting the
 * launcher, calling AppSessionHelper.onLogin and finishing this activity.
 */
package com.caldetec.android.sportshappy;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.entry.LoginBean;
import com.caldetec.android.sportshappy.utils.AccountUtils;
import com.caldetec.android.sportshappy.utils.ActivityNavigator;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.AppSessionHelper;
import com.caldetec.android.sportshappy.utils.DialogHelper;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.TextUtils;

import common.DeviceUtils;

public class LoginActivity extends BaseActivity {

    /**
     * Tag passed to every ApiClient request and loading dialog on this screen.
     */
    private static final String TAG = "LoginActivity";

    private Button quickGuideButton;
    /**
     * 忘记密码按钮
     */
    private Button forgetButton;
    /**
     * 注册按钮
     */
    private Button regButton;
    /**
     * 登录按钮
     */
    private Button loginButton;
    /**
     * 手机号码输入框
     */
    private EditText phoneView;
    /**
     * 密码输入框
     */
    private EditText pwdView;

    /**
     * List dialog of club names shown after a login that returns several clubs; kept in a field so
     * the nested switch callback can dismiss it once the switch succeeds.
     */
    private Dialog clubDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Views must be bound before setListeners runs, because it attaches listeners to these
        // fields.
        bindViews();
        setListeners();
    }

    @Override
    public View getEmptyView() {
        return null;
    }

    private void bindViews() {
        quickGuideButton = findViewById(R.id.login_quickGuideView);
        forgetButton = findViewById(R.id.login_forgetView);
        regButton = findViewById(R.id.login_regView);
        loginButton = findViewById(R.id.login_loginBtn);
        phoneView = findViewById(R.id.login_phoneview);
        pwdView = findViewById(R.id.login_pwdView);
    }

    private void setListeners() {
        // Single listener shared by all four buttons that branches on the clicked view's id, so a
        // new button needs both a case here and a setOnClickListener call below.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.login_loginBtn:
                        login();
                        break;
                    case R.id.login_forgetView:
                        openFindPwd();
                        break;
                    case R.id.login_regView:
                        openReg();
                        break;
                    case R.id.login_quickGuideView:
                        openQuickGuide();
                        break;
                }
            }
        };
        forgetButton.setOnClickListener(l);
        loginButton.setOnClickListener(l);
        regButton.setOnClickListener(l);
        quickGuideButton.setOnClickListener(l);
    }

    private void openQuickGuide() {
        ActivityNavigator.startActivity(this, new Intent(this, QuickGuideActivity.class));
    }

    private void openFindPwd() {
        ActivityNavigator.startActivity(this, new Intent(this, FindPwdActivity.class));
    }

    /**
     * 注册
     */
    private void openReg() {
        // The login screen is finished before registration starts, so leaving registration does
        // not come back here.
        finish();
        Intent intent = new Intent(LoginActivity.this, RegActivity.class);
        ActivityNavigator.startActivity(this, intent);
    }

    /**
     * 登录
     */
    private void login() {
        String phone = phoneView.getText().toString().trim();
        String pwd = pwdView.getText().toString().trim();
        // Each empty field shakes on its own, so both shake together when both are blank, and
        // nothing is sent until both checks pass. Input is trimmed first, so a password of only
        // spaces counts as empty.
        if (TextUtils.isEmpty(phone)) {
            Animation shake = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shake);
            phoneView.startAnimation(shake);
        }

        if (TextUtils.isEmpty(pwd)) {
            Animation shake = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.shake);
            pwdView.startAnimation(shake);
        }

        if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(pwd)) {
            // Keys and values are parallel arrays matched by index: deviceID, phone and pwd.
            ApiClient.request(this, 1, "https://www.clubapp.example/clientapi/login.php", TAG, LoginBean.class, new String[]{"deviceID",
                            "phone",
                            "pwd"},
                    new String[]{
                            DeviceUtils.getDeviceId(getApplicationContext()),
                            phone,
                            pwd
                    }, new ApiClient.JsonCallback<LoginBean>() {
                        // Loading dialog created in onStart and dismissed in onFinish, which
                        // follows either onSuccess or onFailure.
                        Dialog dialog;

                        @Override
                        public void onStart() {
                            dialog = showLoadingDialog(TAG);
                        }

                        @Override
                        public void onSuccess(final LoginBean loginBean) {
                            if (loginBean.isOK()) {
                                // The uid and role are saved before any club choice, so the switch
                                // request below can read the uid back from SessionUtils and the
                                // routing later can read the role from AccountUtils.
                                SessionUtils.saveUid(LoginActivity.this, loginBean.getData().getUid());
                                AccountUtils.saveRole(LoginActivity.this, Integer.parseInt(loginBean.getData().getRole()));
                                // Only more than one club opens the chooser; a null list, an empty
                                // list or a single club goes straight to the launcher in the else
                                // branch.
                                if (loginBean.getData().getClubs() != null && loginBean.getData().getClubs().size() > 1) {
                                    String[] clubs = new String[loginBean.getData().getClubs().size()];
                                    for (int i = 0; i < loginBean.getData().getClubs().size(); i++) {
                                        // Dialog rows hold the club names in list order, so the
                                        // clicked position indexes straight back into getClubs()
                                        // to find that club's uid.
                                        clubs[i] = loginBean.getData().getClubs().get(i).getCname();
                                    }
                                    clubDialog = DialogHelper.createListDialog(LoginActivity.this, "请选择登录的俱乐部", clubs, new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                                            final String uid = loginBean.getData().getClubs().get(position).getUid();
                                            // Sends the current uid with the chosen club's uid as
                                            // toClub; the chooser stays visible until this
                                            // returns.
                                            ApiClient.request(LoginActivity.this, 1, "https://www.clubapp.example/clientapi/changeUserAndClub.php",
                                                    TAG,
                                                    BaseBean.class, new String[]{"uid", "toID", "toClub"}, new String[]{
                                                            SessionUtils.getUid(LoginActivity.this),
                                                            "",
                                                            uid
                                                    }, new ApiClient.JsonCallback<BaseBean>() {
                                                        Dialog dialog;

                                                        @Override
                                                        public void onStart() {
                                                            dialog = showLoadingDialog(TAG);
                                                        }

                                                        @Override
                                                        public void onSuccess(BaseBean baseBean) {
                                                            if (baseBean.isOK()) {
                                                                // The chooser is closed only on a successful switch;
                                                                // when the server returns an error message it stays
                                                                // open so another club can be picked.
                                                                clubDialog.dismiss();
                                                                Intent intent;
                                                                // Routing uses the role stored at login, not
                                                                // anything from the switch response: role 1 opens
                                                                // the student launcher and every other value the
                                                                // manager launcher.
                                                                int role = AccountUtils.getRole(LoginActivity.this);
                                                                if (role == 1) {
                                                                    intent = new Intent(getApplicationContext(), StudentLauncherActivity.class);
                                                                } else {
                                                                    intent = new Intent(getApplicationContext(), ManagerLauncherActivity.class);
                                                                }

                                                                // Navigation is followed by AppSessionHelper.onLogin
                                                                // and then finish, so the login screen is not left
                                                                // behind the launcher.
                                                                ActivityNavigator.startActivity(LoginActivity.this, intent);
                                                                AppSessionHelper.onLogin(getApplicationContext());
                                                                finish();
                                                            } else {
                                                                showMessage(baseBean.getMsg().getText());
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(String msg) {
                                                            showMessage("选择俱乐部失败，请检查网络后重试");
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
                                    });
                                    clubDialog.show();
                                } else {
                                    // Same routing as the club path: role 1 goes to the student
                                    // launcher, any other role to the manager launcher.
                                    int role = AccountUtils.getRole(LoginActivity.this);
                                    Intent intent;
                                    if (role == 1) {
                                        intent = new Intent(getApplicationContext(), StudentLauncherActivity.class);
                                    } else {
                                        intent = new Intent(getApplicationContext(), ManagerLauncherActivity.class);
                                    }

                                    ActivityNavigator.startActivity(LoginActivity.this, intent);
                                    AppSessionHelper.onLogin(getApplicationContext());
                                    finish();
                                }
                            } else {
                                // The server rejected the login; its message text is shown and the
                                // user stays on this screen.
                                showMessage(loginBean.getMsg().getText());
                            }
                        }

                        @Override
                        public void onFailure(String msg) {
                            // Request-level failure, as opposed to a rejected login, which is
                            // handled in onSuccess.
                            showMessage("登录失败，请检查网络后重试");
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
}
