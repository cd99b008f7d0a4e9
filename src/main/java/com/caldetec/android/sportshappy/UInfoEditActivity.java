/*
 * Shows a profile map passed in by the launching intent, lets each field be edited through
 * dialogs, pickers or child activities, and posts only the edited fields to the server. onCreate
 * runs loadExtras, initViews, fillViews and bindClicks in that order, because fillViews reads info
 * and the views that the earlier steps set. Each edit raises a per-field boolean flag; submit
 * sends an empty string for every unflagged field, and finishes without any request when no flag
 * is set. onActivityResult handles camera, gallery and sports-selection results, writing photoFile
 * and sportList, which submit later reads. fillViews also asks the server for the user's clubs and
 * adds a club-switch dialog when there is more than one.
 */
package com.caldetec.android.sportshappy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import storage.StorageUtils;

import com.caldetec.android.sportshappy.entry.BaseBean;
import com.caldetec.android.sportshappy.entry.MapUserInfo;
import com.caldetec.android.sportshappy.utils.ActivityNavigator;
import com.caldetec.android.sportshappy.utils.ApiClient;
import com.caldetec.android.sportshappy.utils.ApiRequestBuilder;
import com.caldetec.android.sportshappy.utils.AvatarLoader;
import com.caldetec.android.sportshappy.utils.CitySelectListener;
import com.caldetec.android.sportshappy.utils.DialogHelper;
import com.caldetec.android.sportshappy.utils.ImageUtils;
import com.caldetec.android.sportshappy.utils.LocationPicker;
import com.caldetec.android.sportshappy.utils.SessionUtils;
import com.caldetec.android.sportshappy.utils.ToastUtils;

import common.HttpRequestTask;
import common.JsonUtils;
import common.LogUtils;
import common.ResponseCallback;
import common.DeviceUtils;
import common.SdCardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @description:编辑个人信息
 */
@SuppressLint("InflateParams")
public class UInfoEditActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the three results apart by
	 * them, so they must stay distinct.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_PICK = 1;
	private static final int REQUEST_SPORTS = 2;
	/** 待上传的头像文件 */
	private File photoFile;
	/**我的运动标签*/
	private List<String> selectedSportNames = new ArrayList<>();
	/**运动选择页返回的数据*/
	private List<Map<String,Object>> sportList;

	/**
	 * 传递进来的用户信息
	 */
	private Map<String, Object> info;

	/**
	 * Shared by the avatar picker and the gender picker; each listener dismisses whatever this
	 * field holds, which is the dialog created last.
	 */
	private Dialog pickerDialog;

	private View rootView;

	private ImageButton backButton;

	private Button okButton;
	/**信息是否有变动的标记*/
	private boolean avatarChanged=false;
	/**
	 * Like avatarChanged, each flag is set only after a non-blank edit or a picker result, and
	 * submit sends that field's new value only while its flag is true.
	 */
	private boolean nameChanged=false;
	private boolean addrChanged=false;
	private boolean genderChanged=false;
	private boolean sportsChanged=false;
	private boolean cityChanged=false;
	private boolean careerChanged =false;
	private boolean descChanged=false;

	/**用户所属的俱乐部信息*/
	private List<MapUserInfo.DataBean.ClubsBean> clubs = new ArrayList<>();
	/**切换用户身份*/
	private View changeClubView;
	/**
	 * Reassigned on every tap of the switch view; the switch request's success callback dismisses
	 * whichever dialog is stored here at that moment.
	 */
	private Dialog clubDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Order matters: fillViews dereferences info and the views, and bindClicks needs the
		// layouts found by initViews.
		loadExtras();
		initViews();
		fillViews();
		bindClicks();
	}



	/**
	 * @title:loadExtras
	 * @description:加载启动当前界面，传递进来的信息
	 * @return:void
	 */
	@SuppressWarnings("unchecked")
	private void loadExtras() {
		Intent intent = getIntent();
		// fillViews calls toString on every key it reads (avatar, name, gender, sports, addr,
		// career, city, signature), so a missing key throws NullPointerException there.
		info = (Map<String, Object>) intent.getSerializableExtra("info");
	}

	private ImageView avatarView;
	private View avatarLayout;
	private TextView nameView;
	private View nameLayout;
	private TextView genderView;
	private View genderLayout;
	private TextView cityView;
	private View cityLayout;
	private TextView addrView;
	private View addrLayout;
	private TextView careerView;
	private View careerLayout;
	private TextView descView;
	private View descLayout;
	/**
	 * @title:initViews
	 * @description:初始化当前界面中的元素
	 * @return:void
	 */
	@SuppressLint({"CutPasteId", "InflateParams"})
	private void initViews() {

		// Inflated without a parent; the base class gets this tree through getContentView.
		rootView = getLayoutInflater().inflate(R.layout.uinfo_edit, null);

		backButton = rootView.findViewById(R.id.uinfo_edit_backBtn);
		okButton = rootView.findViewById(R.id.uinfo_edit_okBtn);

		avatarLayout = rootView.findViewById(R.id.uinfo_edit_avatarLayout);
		avatarView = rootView.findViewById(R.id.uinfo_edit_avatarView);

		nameView = rootView.findViewById(R.id.uinfo_edit_nameView);
		nameLayout = rootView.findViewById(R.id.uinfo_edit_nameLayout);

		descView = rootView.findViewById(R.id.uinfo_edit_descView);
		descLayout = rootView.findViewById(R.id.uinfo_edit_descLayout);

		genderLayout = rootView.findViewById(R.id.uinfo_edit_genderLayout);
		genderView = rootView.findViewById(R.id.uinfo_edit_genderView);

		addrLayout = rootView.findViewById(R.id.uinfo_edit_addrLayout);
		addrView = rootView.findViewById(R.id.uinfo_edit_addrView);

		cityLayout = rootView.findViewById(R.id.uinfo_edit_cityLayout);
		cityView = rootView.findViewById(R.id.uinfo_edit_cityView);

		// The layout ids are spelled "carrer", and the click switch in bindClicks uses the same
		// ids.
		careerLayout = rootView.findViewById(R.id.uinfo_edit_carrerLayout);
		careerView = rootView.findViewById(R.id.uinfo_edit_carrerView);
		//切换用户身份
		changeClubView = rootView.findViewById(R.id.uinfo_edit_changeClub);
	}

	/**
	 * @title:fillViews
	 * @description:填充界面中的数据
	 * @return:void
	 */
	private void fillViews() {

		AvatarLoader.loadAvatar(this, avatarView, info.get("avatar").toString());

		nameView.setText(info.get("name").toString());
		genderView.setText(info.get("gender").toString().equals("male") ? "男" : "女");

		StringBuilder buf = new StringBuilder();
		// The list from info becomes the working list. onActivityResult later clears it and
		// refills it, and openSportsSelect casts it to ArrayList, so the extra must carry an
		// ArrayList or that cast throws ClassCastException.
		selectedSportNames = (List<String>) info.get("sports");
		// Joins names with "、" and then drops the trailing separator; for example, ["a","b"] gives
		// "a、b", and an empty list leaves the buffer empty.
		for (String name : selectedSportNames) {
			buf.append(name);
			buf.append("、");
		}
		if (buf.length() > 0)
			buf.deleteCharAt(buf.length() - 1);

		addrView.setText(info.get("addr").toString());
		careerView.setText(info.get("career").toString());

		cityView.setText(info.get("city").toString());
		descView.setText(info.get("signature").toString());

		// Career is hidden when its value prints as the text "null", so a null carried through as
		// a string counts as having no career.
		if(info.get("career").toString().equals("null")){
			careerLayout.setVisibility(View.GONE);
		}

		// Looks up the user's club list by the session uid. Failures are ignored, so the switch
		// view then keeps the visibility it has in the layout.
		ApiClient.request(this, 1,
				"https://api.service.example/clientapi/getMappedUserInfos.php",
				TAG,
				MapUserInfo.class,
				new String[]{"uid"},
				new String[]{SessionUtils.getUid(UInfoEditActivity.this)},
				new ApiClient.JsonCallback<MapUserInfo>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(MapUserInfo entity) {
						//如果身份为大于1
						if (entity.getData().size()>1){
							// With several entries, the last one whose trimmed uid equals the
							// session uid wins; if none match, clubs keeps its earlier value, the
							// empty list.
							for (int i=0;i<entity.getData().size();i++){
								//根据表中的登录的UID找
								if (entity.getData().get(i).getUid().trim().equals(SessionUtils.getUid(UInfoEditActivity.this))){
									clubs = entity.getData().get(i).getClubs();
								}
							}
						}else {
							// With a single entry it is taken without checking its uid; this
							// branch assumes data holds at least one entry.
							clubs = entity.getData().get(0).getClubs();
						}

						// The switch is offered only for two or more clubs; with null, none or one
						// club the view is left untouched.
						if (clubs != null && clubs.size() > 1) {
							changeClubView.setVisibility(View.VISIBLE);
							changeClubView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									// Names go in clubs order, so the position the dialog reports
									// indexes straight back into clubs.
									final String[] items = new String[clubs.size()];
									for (int i = 0; i < items.length; i++) {
										items[i] = clubs.get(i).getCname();
									}

									clubDialog = DialogHelper.createListDialog(UInfoEditActivity.this, "请选择登录的俱乐部", items, new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

											String cid = clubs.get(position).getCid();

											// Asks the server to switch the session uid to the
											// chosen club: toID is sent empty and toClub carries
											// the chosen cid.
											ApiClient.request(UInfoEditActivity.this, 1,
													"https://api.service.example/clientapi/changeUserAndClub.php",
													TAG,
													BaseBean.class,
													new String[]{"uid","toID","toClub"},
													new String[]{SessionUtils.getUid(UInfoEditActivity.this),"",cid},
													new ApiClient.JsonCallback<BaseBean>() {

														// Set in onStart and dismissed in onFinish, so the
														// loading dialog covers the whole request.
														Dialog d;

														@Override
														public void onStart() {
															d = showLoadingDialog(TAG);
														}

														@Override
														public void onFailure(String text) {
															showToast("切换俱乐部失败，请检查网络后重试");
														}

														@Override
														public void onSuccess(BaseBean entity) {
															// On success only the list dialog closes and a toast
															// names the club; the profile shown here is not
															// reloaded.
															if (entity.isOK()) {
																clubDialog.dismiss();
																showToast("已切换到俱乐部：" + clubs.get(position).getCname());
															} else {
																showToast(entity.getMsg().getText());
															}
														}

														@Override
														public void onFinish() {
															d.dismiss();
														}

														@Override
														public void onCancel() {

														}
													});

										}
									});
									//设置弹出框显示
									clubDialog.show();

								}
							});
						}
					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onFailure(String errorMsg) {

					}

					@Override
					public void onCancel() {

					}
				});
	}

	/**
	 * @title:showAvatarPicker
	 * @description:显示选择图片页
	 * @return:void
	 */
	private void showAvatarPicker() {
		// Position 0 opens the gallery; position 1 takes a camera shot, but only when the SD card
		// reports available.
		pickerDialog = DialogHelper.createListDialog(this, new String[] { "从相册选择", "相机拍摄" }, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pickerDialog.dismiss();

				if (position == 0) {
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK);
				} else if (SdCardUtils.isAvailable()) {

					// Named "<millis>-<uid>.jpg" in the picture directory. The camera writes to
					// this path through EXTRA_OUTPUT, and onActivityResult reads the same field,
					// so it must not be reassigned before the result comes back.
					photoFile = new File(StorageUtils.getPictureDirectory(getApplicationContext()), System.currentTimeMillis() + "-"
							+ SessionUtils.getUid(getApplicationContext()) + ".jpg");

					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					startActivityForResult(i, REQUEST_CAMERA);
				} else
					ToastUtils.show(getApplicationContext(), "sd卡不可用，无法进行拍摄.");
			}
		});
		pickerDialog.show();
	}

	/**
	 * @title:showAddrDialog
	 * @description:修改家庭地址信息，展示页
	 * @return:void
	 */
	private void showAddrDialog() {

		final Dialog dialog = new Dialog(this, R.style.custom_window_dialog);
		final View view = getLayoutInflater().inflate(R.layout.edit_info_dalog, null);

		final EditText editText = view.findViewById(R.id.edit_info_dialog_editText);
		final Button okBtn = view.findViewById(R.id.edit_info_dialog_okBtn);

		dialog.setContentView(view);


		// The dialog starts from the text currently shown, so a second edit continues from the
		// first.
		editText.setText(addrView.getText().toString());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				String text = editText.getText().toString().trim();

				// Input that is blank after trimming is ignored and leaves the flag as it was, so
				// this dialog cannot clear a field.
				if (!text.equals("")){
					addrChanged =true;
					addrView.setText(text);
				}
			}
		});
		dialog.show();
	}

	/**
	 *@title:showCityPicker
	 *@description:显示地区选择
	 *@return:void
	 */
	private void showCityPicker() {

		LocationPicker.show(this, new CitySelectListener() {
			@Override
			public void onCitySelected(String selCityName) {
				// Any selection raises the flag, even one equal to the city already shown.
				cityChanged=true;
				cityView.setText(selCityName);
			}
		});
	}

	/**
	 * @title:showGenderPicker
	 * @description:显示性别选择
	 * @return:void
	 */
	private void showGenderPicker() {
		final String[] items = {"男", "女"};

		pickerDialog = DialogHelper.createListDialog(this, items, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The view shows the tapped label; submit later maps "男" to "male" and anything
				// else to "female".
				genderView.setText(items[position]);
				pickerDialog.dismiss();
				genderChanged=true;
			}
		});
		pickerDialog.show();
	}

	/**
	 *@title:openSportsSelect
	 *@description:打开运动标签选择页
	 *@return:void
	 */
	private void openSportsSelect() {
		Intent i = new Intent(this, SportsSelectActivity.class);
		i.putStringArrayListExtra("sports", (ArrayList<String>)selectedSportNames);
		// The result returns to onActivityResult under REQUEST_SPORTS, and only RESULT_OK updates
		// sportList.
		ActivityNavigator.startActivityForResult(this, i, REQUEST_SPORTS);
	}

	/**
	 * @title:showNameDialog
	 * @description:修改名字，展示页
	 * @return:void
	 */
	private void showNameDialog() {

		final Dialog dialog = new Dialog(this, R.style.custom_window_dialog);
		final View view = getLayoutInflater().inflate(R.layout.edit_info_dalog, null);

		final EditText editText = view.findViewById(R.id.edit_info_dialog_editText);
		final Button okBtn = view.findViewById(R.id.edit_info_dialog_okBtn);

		dialog.setContentView(view);


		editText.setText(nameView.getText().toString());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				String name = editText.getText().toString().trim();

				if (!name.equals("")) {
					nameChanged=true;
					nameView.setText(name);
				}
			}
		});
		dialog.show();

	}

	/**
	 * @title:bindClicks
	 * @description:界面中所有操作控件响应事件
	 * @return:void
	 */
	private void bindClicks() {

		// One listener serves every control and dispatches on the view id; ids with no case fall
		// through to do nothing.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.uinfo_edit_backBtn:
						finish();
						break;
					case R.id.uinfo_edit_okBtn:
						submit();
						break;
					case R.id.uinfo_edit_avatarLayout:
						showAvatarPicker();
						break;
					case R.id.uinfo_edit_nameLayout:
						showNameDialog();
						break;
					case R.id.uinfo_edit_genderLayout:
						showGenderPicker();
						break;
					case R.id.uinfo_edit_cityLayout:
						showCityPicker();
						break;
					case R.id.uinfo_edit_addrLayout:
						showAddrDialog();
						break;
					case R.id.uinfo_edit_descLayout:
						showDescDialog();
						break;
					case R.id.uinfo_edit_carrerLayout:
						showCareerDialog();
						break;
					default:
						break;
				}
			}
		};

		// changeClubView is not bound here; it gets its own listener inside the club lookup
		// callback in fillViews.
		avatarLayout.setOnClickListener(clickListener);
		addrLayout.setOnClickListener(clickListener);
		cityLayout.setOnClickListener(clickListener);
		nameLayout.setOnClickListener(clickListener);
		genderLayout.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		okButton.setOnClickListener(clickListener);
		careerLayout.setOnClickListener(clickListener);
		descLayout.setOnClickListener(clickListener);
	}

	/**
	 * @title:showDescDialog
	 * @description:修改个性签名，显示页
	 * @return:void
	 */
	private void showDescDialog() {
		final Dialog dialog = new Dialog(this, R.style.custom_window_dialog);
		final View view = getLayoutInflater().inflate(R.layout.edit_info_dalog, null);

		final EditText editText = view.findViewById(R.id.edit_info_dialog_editText);
		final Button okBtn = view.findViewById(R.id.edit_info_dialog_okBtn);

		dialog.setContentView(view);


		editText.setText(descView.getText().toString());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				String text = editText.getText().toString().trim();

				if (!text.equals("")){
					descChanged=true;
					descView.setText(text);
				}
			}
		});
		dialog.show();
	}

	/**
	 * 修改职业信息
	 */
	private void showCareerDialog() {
		final Dialog dialog = new Dialog(this, R.style.custom_window_dialog);
		final View view = getLayoutInflater().inflate(R.layout.edit_info_dalog, null);

		final EditText editText = view.findViewById(R.id.edit_info_dialog_editText);
		final Button okBtn = view.findViewById(R.id.edit_info_dialog_okBtn);

		dialog.setContentView(view);


		editText.setText(careerView.getText().toString());

		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				String text = editText.getText().toString().trim();

				if (!text.equals("")){
					careerChanged=true;
					careerView.setText(text);
				}
			}
		});
		dialog.show();
	}

	/**
	 * @title:submit
	 * @description:将用户修改后的数据提交服务器
	 * @return:void
	 */
	private void submit() {
		// With nothing edited the screen closes without setResult, so the caller receives
		// Android's default RESULT_CANCELED.
		if (!addrChanged && !avatarChanged && !nameChanged && !genderChanged && !sportsChanged && !cityChanged && !careerChanged && !descChanged){
			//无信息有变化，不做提交
			finish();
		}else {
		// Values line up one-to-one with the keys: os is always "1", the avatar is photoFile
		// decoded and encoded, gender becomes "male" or "female", sports are the ids from
		// joinSportIds, and every unflagged field is sent as "".
		new HttpRequestTask(this, new ResponseCallback() {
			@Override
			public void onResponse(String content, String requestId) {
				// A null body is treated as a network failure and only shows a toast, leaving the
				// screen open for another try.
				if (content == null) {
					showMessage("由于网络原因，编辑内容提交失败");
					return;
				}

				JSONObject r = JsonUtils.parse(content);

				String ret = JsonUtils.getCode(r);
				String txt = JsonUtils.getText(r);

				// The code must parse as an int, or parseInt throws; 1 means success, and any
				// other code shows the server's text.
				switch (Integer.parseInt(ret)) {
					case 1:
						onSubmitSuccess();
						break;
					default:
						showMessage(txt);
						break;
				}
			}

			private void showMessage(String message) {
				ToastUtils.show(getApplicationContext(), message);
			}

			private void onSubmitSuccess() {
				// RESULT_OK tells the launching screen that the edit was saved before this screen
				// closes.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}, true, true, null, R.string.u_info_editing, false, false).execute(ApiRequestBuilder.build(this,
				"https://api.service.example/clientapi/editUserInfo.php", new String[]{"os", "deviceID", "uid", "avatar",
						"name", "gender", "sports", "addr", "city","career","signature"},
				new String[]{"1", DeviceUtils.getDeviceId(this), SessionUtils.getUid(getApplicationContext()),
						avatarChanged?ImageUtils.encodeBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath())):"",
						nameChanged? nameView.getText().toString():"",
						genderChanged?genderView.getText().toString().equals("男") ? "male" : "female":"",
								sportsChanged?joinSportIds():"", addrChanged?addrView.getText().toString():"",
								cityChanged? cityView.getText().toString():"",careerChanged?careerView.getText().toString():"",
								descChanged?descView.getText().toString():""}));
		}
	}

	/**
	 *@title:joinSportIds
	 *@description:拼接id中间分隔的|
	 *@return:java.lang.String
	 */
	private String joinSportIds() {
		StringBuilder buf = new StringBuilder();
		// sportList is set only in the REQUEST_SPORTS branch, which also raises sportsChanged, and
		// submit calls this only under that flag. For example, ids 3 and 7 give "3|7".
		for (Map<String, Object> map : sportList) {
			buf.append(map.get("id").toString());
			buf.append("|");
		}
		if (buf.length() > 0)
			buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}

	@Override
	public View getContentView() {
		// Returns the tree inflated in initViews; it is null until initViews has run.
		return rootView;
	}

	private static final String TAG = "UInfoEditActivity";

	/**
	 * @title:onActivityResult
	 * @description:处理拍照、相册选择及运动选择返回的结果
	 * @return:void
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Camera result: the orientation of photoFile is fixed and the file is compressed onto
		// itself before the preview is shown. Any exception is swallowed, and avatarChanged then
		// stays false, so the old avatar is kept.
		if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
			try {
				ImageUtils.fixOrientation(photoFile);
				Bitmap b = ImageUtils.compress(photoFile, photoFile);
				avatarView.setImageBitmap(AvatarLoader.toAvatarBitmap(b));
				avatarChanged=true;
			} catch (Exception e) {
			}
		}

		if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {

			ContentResolver resolver = this.getContentResolver();
			// 照片的原始资源地址
			Uri originalUri = data.getData();
			try {
				// The whole image is loaded through the resolver, written to a new file, and its
				// bitmap is recycled once saved.
				Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
				if (photo != null) {

					// -1 marks an orientation that could not be read, either because the query
					// failed or because it returned no row.
					int degree = -1;

					//获取图片的旋转角度
					try {
						String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
						Cursor cur = resolver.query(originalUri, orientationColumn, null, null, null);
						if (cur != null && cur.moveToFirst()) {
							degree = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
						}
						if (cur != null) {
							cur.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					System.out.println("旋转角度：" + degree);

					// Each pick gets a fresh file, replacing any earlier camera or gallery path
					// held in photoFile.
					photoFile = new File(StorageUtils.getPictureDirectory(getApplicationContext()), System.currentTimeMillis() + "-"
							+ SessionUtils.getUid(getApplicationContext()) + ".jpg");

					ImageUtils.saveBitmap(photoFile, photo);
					photo.recycle();

					// With no rotation (-1 or 0) the file is only compressed in place. Otherwise,
					// for example with 90, the compressed bitmap is rotated by 90 and saved back
					// over the same file.
					if (degree == -1 || degree == 0)
						ImageUtils.compress(photoFile, photoFile);
					else {
						Bitmap b = ImageUtils.compress(photoFile, photoFile);
						b = ImageUtils.rotate(b, degree);
						ImageUtils.saveBitmap(photoFile, b);
					}

					// The preview is decoded back from disk, so it matches the file submit will
					// encode.
					Bitmap b = BitmapFactory.decodeFile(photoFile.getAbsolutePath());

					avatarView.setImageBitmap(AvatarLoader.toAvatarBitmap(b));

					avatarChanged=true;
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//接收返回的运动选择的标签信息
		if (requestCode == REQUEST_SPORTS && resultCode == Activity.RESULT_OK) {

			// The flag is raised before parsing, so it is set on every OK result, even one that
			// selects the same sports.
			sportsChanged=true;

			sportList = (List<Map<String, Object>>) data.getSerializableExtra("sports");

			LogUtils.debug(TAG, "选择的运动：" + sportList);

			// Clearing and refilling the shared list keeps the names that openSportsSelect passes
			// back in line with the latest selection.
			selectedSportNames.clear();

			StringBuilder buf = new StringBuilder();
			for (Map<String, Object> map : sportList) {
				buf.append(map.get("name").toString());
				buf.append("、");

				selectedSportNames.add(map.get("name").toString());
			}
			if (buf.length() > 0)
				buf.deleteCharAt(buf.length() - 1);
		}

	}
}
