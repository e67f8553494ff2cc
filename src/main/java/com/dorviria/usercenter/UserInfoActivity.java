/*
 * Shows the signed-in user's profile. It loads the user's details from the user-center endpoint,
 * fills the text and sex views, and sends each row tap to the screen or dialog that edits that
 * field. onCreate shows a loading dialog, wires views and listeners, sends the detail request and
 * starts a 6-second timer. Whichever comes first, the successful reply or the timer, sets isclose
 * and closes the dialog; when the timer is first it also swaps in the no-network page. Every
 * request reads User_ID and BoxToken from preferences, posts through HttpUtils and AES-decrypts
 * the reply before reading its Status field.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.MyDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 */
public class UserInfoActivity extends BaseActivity {
	private ImageView back;
	public TextView account_text, nick_name_text, birthday_text, phone_text,
			email_text,bindquestion_text;
	private TextView sex_text;
	private RelativeLayout set_head, set_account, set_sex, set_birthday,
			set_phone, set_pwd, alert_pwd, bind_quesition, set_nickname;
	private Button outlogin_btn;
	private ImageView sex_image;
	/**
	 * Mobile number from the last successful detail load. An empty string means no phone is bound,
	 * which decides which screen the phone row opens; the value is also passed to the
	 * forgot-password screen.
	 */
	public String phonenum = "";
	private ScrollView userInfo_scroll;
	private LinearLayout usersInfo_nonet_layout;
	private MyDialog myDialog;
	private Timer timer;
	/**
	 * Becomes true once the timeout or a successful load has closed the loading dialog, so the
	 * other one leaves the screen alone; onrefresh resets it before reloading.
	 */
	private boolean isclose = false;
	/**
	 * No-network background decoded by the handler, kept here so onDestroy can recycle it.
	 */
	private Bitmap bitMap = null;
	/**
	 * Whether a security question is bound, as of the last detail load; when true, tapping that
	 * row does nothing.
	 */
	private boolean IsBindSecret = false;
	/**
	 * Bound to the main looper so the timer thread can ask for view changes; only what 0 is
	 * handled, which hides the profile and paints the no-network image.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				userInfo_scroll.setVisibility(View.GONE);
				bitMap = ReadBitmap.readBitMap(UserInfoActivity.this,
						R.mipmap.nonet);
				usersInfo_nonet_layout.setBackgroundDrawable(new BitmapDrawable(
						bitMap));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		// Shown before the request so that both the timeout and the success callback have a dialog
		// to close.
		LoadingDialog.BulidDialog().showDialog(UserInfoActivity.this);
		initViews();
		initEnvent();
		UserDetail();

		if (timer == null) {
			timer = new Timer();
		}
		// 超时后关闭加载框并显示无网络页面
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
		// The profile stays hidden until onSuccess makes it visible.
		userInfo_scroll.setVisibility(View.GONE);
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("个人信息");
		back = (ImageView) findViewById(R.id.back);
		set_head = (RelativeLayout) findViewById(R.id.set_head);
		set_nickname = (RelativeLayout) findViewById(R.id.set_nickname);
		set_account = (RelativeLayout) findViewById(R.id.set_account);
		set_sex = (RelativeLayout) findViewById(R.id.set_sex);
		set_birthday = (RelativeLayout) findViewById(R.id.set_birthday);
		set_phone = (RelativeLayout) findViewById(R.id.set_phone);
		set_pwd = (RelativeLayout) findViewById(R.id.set_pwd);
		sex_text = (TextView) findViewById(R.id.sex_text);
		sex_image = (ImageView) findViewById(R.id.sex_image);
		alert_pwd = (RelativeLayout) findViewById(R.id.Alert_pwd);
		bind_quesition = (RelativeLayout) findViewById(R.id.bind_quesition);

		account_text = (TextView) findViewById(R.id.account_text);
		nick_name_text = (TextView) findViewById(R.id.nick_name_text);
		birthday_text = (TextView) findViewById(R.id.birthday_text);
		phone_text = (TextView) findViewById(R.id.phone_text);
		email_text = (TextView) findViewById(R.id.email_text);
		outlogin_btn = (Button) findViewById(R.id.outlogin_btn);
		bindquestion_text = (TextView) findViewById(R.id.bindquestion_text);
		usersInfo_nonet_layout = (LinearLayout) findViewById(R.id.usersInfo_nonet_layout);
		userInfo_scroll = (ScrollView) findViewById(R.id.userInfo_scroll);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(clickListener);
		set_head.setOnClickListener(clickListener);
		set_nickname.setOnClickListener(clickListener);
		set_account.setOnClickListener(clickListener);
		set_sex.setOnClickListener(clickListener);
		set_birthday.setOnClickListener(clickListener);
		set_phone.setOnClickListener(clickListener);
		set_pwd.setOnClickListener(clickListener);
		alert_pwd.setOnClickListener(clickListener);
		bind_quesition.setOnClickListener(clickListener);
		outlogin_btn.setOnClickListener(clickListener);
		// The no-network layout is clickable so that a tap retries the load through onrefresh.
		usersInfo_nonet_layout.setOnClickListener(clickListener);
	}

	/**
	 * One listener for every row, chosen by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_nickname:// 昵称
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this,
						SetNickNameActivity.class);
				startActivity(intent);
				break;
			case R.id.set_sex:// 性别--选择
				Intent sexintent = new Intent();
				sexintent.setClass(UserInfoActivity.this,
						AlterSexActivity.class);
				// Request code 1 pairs with onActivityResult, which expects result code 2 and a
				// "sex" extra.
				startActivityForResult(sexintent, 1);
				break;
			case R.id.set_birthday:// 生日
				// The dialog starts at today's date; Calendar months count from zero, so March
				// gives 2 and is passed as 3.
				Calendar calendar = Calendar.getInstance();
				ChangeBirthDialog mChangeBirthDialog = new ChangeBirthDialog(
						UserInfoActivity.this);
				mChangeBirthDialog.setDate(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH) + 1,
						calendar.get(Calendar.DATE));
				mChangeBirthDialog.show();
				mChangeBirthDialog
						.setBirthdayListener(new ChangeBirthDialog.OnBirthListener() {
							@Override
							public void onClick(String year, String month,
									String day) {
								// The chosen parts are joined with dashes, so "1990", "5" and "3"
								// become "1990-5-3", which is sent as the Birthday field.
								UserModifyDetail(year + "-" + month + "-" + day);
							}
						});
				break;
			case R.id.bind_quesition:// 绑定安全问题
				if(!IsBindSecret){
				Intent bindquestion = new Intent();
				bindquestion.setClass(UserInfoActivity.this,
						BindQuesitionActivity.class);
				startActivity(bindquestion);
				}
				break;
			case R.id.set_phone:// 手机号
				Intent phone = new Intent();
				// A non-empty number means a phone is bound, so the rebind screen opens with that
				// number; otherwise the bind screen opens with type 1.
				if (phonenum.length() > 0) {
					phone.setClass(UserInfoActivity.this,
							AlertBindPhoneActivity.class);
					phone.putExtra("phone", phonenum);
					startActivity(phone);
				} else {
					phone.setClass(UserInfoActivity.this,
							BindPhoneActivity.class);
					phone.putExtra("type", 1);
					startActivity(phone);
				}
				break;
			case R.id.set_pwd:// 忘记密码
				Intent forgetpwd = new Intent();
				forgetpwd.setClass(UserInfoActivity.this,
						ForgetPwdActivity.class);
				forgetpwd.putExtra("phoneNum", phonenum);
				startActivity(forgetpwd);
				break;
			case R.id.Alert_pwd:// 修改密码
				Intent alertPwd = new Intent();
				alertPwd.setClass(UserInfoActivity.this, AlertPwdActivity.class);
				startActivity(alertPwd);
				break;
			case R.id.outlogin_btn:// 退出登录
				UserLogout();
				break;
			case R.id.usersInfo_nonet_layout:// 点击刷新
				onrefresh();
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to this screen reloads the details while User_ID is positive; any other value
		// closes the screen.
		int User_ID = PreferencesUtils.getInt(UserInfoActivity.this, "User_ID");
		if (User_ID > 0) {
			UserDetail();
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 with result 2 is handled. The text "萌妹子" picks the woman icon and any
		// other text the man icon, matching the labels UserDetail sets.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 2:
				System.out.println("返回结果为2");
				sex_text.setText(data.getCharSequenceExtra("sex"));
				System.out.println("性别" + data.getCharSequenceExtra("sex"));
				if (data.getCharSequenceExtra("sex").equals("萌妹子")) {
					sex_image.setImageResource(R.mipmap.woman);
				} else {
					sex_image.setImageResource(R.mipmap.man);
				}
				break;
			}
		}
	}

	/**
	 * 获取用户详细信息
	 */
	private void UserDetail() {
		// Requests the current user's details with JointParams.UserDetail, passing 1, the stored
		// user id and the token.
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(UserInfoActivity.this,
				"BoxToken");
		int userid = PreferencesUtils
				.getInt(UserInfoActivity.this, "User_ID");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(
						JointParams.UserDetail(1, userid, boxToken), UserInfoActivity.this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
							// On a network failure the dialog closes but isclose stays false, so
							// the timer still fires later and shows the no-network page.
							LoadingDialog.BulidDialog().dismiss();
							LogUtil.e(getResources().getString(R.string.netErr));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						
						// The profile is shown and the no-network layout hidden before parsing,
						// even if Status later reports an error.
						userInfo_scroll.setVisibility(View.VISIBLE);
						usersInfo_nonet_layout.setVisibility(View.GONE);
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.d("用户信息获取结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							// Status 1 means Detail holds the fields; any other value comes with
							// Err_Num and Err_Msg.
							int status = jsonObject.getInt("Status");
							if (status == 1) {
								JSONObject object = jsonObject
										.getJSONObject("Detail");
								account_text.setText(object
										.getString("UserName"));
								nick_name_text.setText(object
										.getString("NickName"));
								phone_text.setText(object.getString("Mobile"));
								phonenum = object.getString("Mobile");
								// Sex 1 maps to "纯爷们" with the man icon; any other number maps to
								// "萌妹子" with the woman icon.
								if (object.getInt("Sex") == 1) {
									sex_text.setText("纯爷们");
									sex_image
											.setImageResource(R.mipmap.man);
								} else {
									sex_text.setText("萌妹子");
									sex_image
											.setImageResource(R.mipmap.woman);
								}
								birthday_text.setText(object
										.getString("Birthday"));
								// When a question is bound, the row's arrow is hidden, in line
								// with the click handler ignoring that row.
								IsBindSecret = object.getBoolean("IsBindSecret");
								if(!IsBindSecret){
									bindquestion_text.setText("未绑定");
								}else{
									bindquestion_text.setText("已绑定");
									findViewById(R.id.bind_phone_jiantou).setVisibility(View.GONE);
								}
							} else {
								// Err_Num "-2003" opens the login screen and closes this one; the
								// failure toast is still shown.
								if(jsonObject.getString("Err_Num").equals("-2003")){
									startActivity(new Intent(UserInfoActivity.this,LoginActivity.class));
									finish();
								}
								Util.showToast(UserInfoActivity.this, "用户信息获取失败："
										+ "原因" + jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							// A malformed reply leaves the views as they were, but the finally
							// block still closes the dialog.
							e.printStackTrace();
						} finally {
							// Closes the dialog only if the timer has not, and sets isclose so
							// that a later timeout cannot replace the loaded page.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}
				});

	}

	/**
	 * 更新用户生日信息
	 */
	private void UserModifyDetail(final String uValue) {
		// Sends one field change, Birthday, with the joined date. On Status 1 the text shows the
		// sent value without reloading the details.
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(UserInfoActivity.this,
				"BoxToken");
		int userid = PreferencesUtils
				.getInt(UserInfoActivity.this, "User_ID");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(
						JointParams.ModifyDetail(userid, "Birthday", uValue,
								boxToken), UserInfoActivity.this),
				new RequestCallBack<String>() {

					// A network failure here leaves the birthday text unchanged and shows no
					// message.
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							System.out.println("生日设置结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							int Status = jsonObject.getInt("Status");
							if (Status == 1) {
								birthday_text.setText(uValue);
								Util.showToast(UserInfoActivity.this, "生日设置成功");
							} else {
								Util.showToast(
										UserInfoActivity.this,
										"生日设置失败：" + "原因"
												+ jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 退出登录
	 */
	private void UserLogout() {
		// Kept in a field so that both callbacks can close it.
		myDialog = new MyDialog(UserInfoActivity.this,getResources().getString(R.string.outLogining));
		myDialog.show();
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(UserInfoActivity.this,
				"BoxToken");
		int userid = PreferencesUtils
				.getInt(UserInfoActivity.this, "User_ID");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(
						JointParams.Logout(userid, boxToken), UserInfoActivity.this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
							LogUtil.e(getResources().getString(R.string.netErr));
							if (myDialog != null) {
								myDialog.dismiss();
							}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.d("退出登录结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							int status = jsonObject.getInt("Status");
							// A successful logout removes User_ID, BoxToken and mobilePhone from
							// preferences, then closes the screen.
							if (status == 1) {
								PreferencesUtils.removeSetting(UserInfoActivity.this, "User_ID");
								PreferencesUtils.removeSetting(UserInfoActivity.this, "BoxToken");
								PreferencesUtils.removeSetting(UserInfoActivity.this, "mobilePhone");
								finish();
							} else {
								Util.showToast(UserInfoActivity.this, "退出登录失败："
										+ "原因" + jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Closes the dialog after success, an error status or a parse error
							// alike.
							if (myDialog != null) {
								myDialog.dismiss();
							}
						}
					}
				});

	}
	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(UserInfoActivity.this);
		isclose = false;
		UserDetail();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the no-network bitmap only if the handler decoded one and it has not been recycled
		// already.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
			System.gc();
		}
	}
}
