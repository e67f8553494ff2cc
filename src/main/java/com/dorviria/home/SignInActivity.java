/*
 * Daily sign-in screen: it shows today's date and a button that posts the stored user id and token
 * to the user endpoint. The reply is decrypted and parsed; Status 1 disables the button and pops a
 * dialog with the points gained and this month's sign-in days, any other Status toasts the
 * server's Err_Msg, and a network failure toasts a generic error.
 */
package com.dorviria.home;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日签到：每天可签到一次，签到得积分
 */
public class SignInActivity extends BaseActivity {

	private ImageView back;
	/**
	 * 当月
	 */
	private TextView signin_month;
	private Button signin_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		initViews();
		initEnvent();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; each onResume call is paired with the onPause call below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void initViews() {
		TextView tvTitle = (TextView) findViewById(R.id.title_name);
		tvTitle.setText("每日签到");
		back = (ImageView) findViewById(R.id.back);
		signin_month = (TextView) findViewById(R.id.popupwindow_calendar_month);
		// Formats with the default locale and time zone, giving year, month and day with Chinese
		// unit characters.
		signin_month.setText(new SimpleDateFormat("yyyy年MM月dd日").format(new Date()));
		signin_btn = (Button) findViewById(R.id.signin_btn);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		signin_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SignIn();
			}
		});
	}

	@Override
	protected void onrefresh() {

	}

	/**
	 * 签到
	 */
	private void SignIn() {
		// Read on each tap, so the user stored at that moment is the one signed in.
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		HttpUtils httppost = new HttpUtils();
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.SignIn(User_ID, BoxToken), this),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							String decodeStr = AESCode.decrypt(response.result,
									"AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.i("签到" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								// Disabling the button keeps this screen from sending a second
								// sign-in.
								signin_btn.setText("已签到");
								signin_btn.setEnabled(false);
								// Example: Point 5 and SignDays 3 give 签到成功，获得5积分 and, on a new
								// line, 本月已签到3天.
								showPopup("签到成功，获得" + jsonObject.getInt("Point")
										+ "积分\n本月已签到" + jsonObject.getInt("SignDays") + "天");
							} else {
								Util.showToast(SignInActivity.this, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// The button stays enabled here, so the user can tap again.
						Util.showToast(SignInActivity.this, getResources().getString(R.string.netErr));
					}
				});
	}

	/**
	 * 签到结果弹框
	 */
	private void showPopup(String msg) {
		// A new dialog per result; its check button only dismisses it.
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.activity_sign_in_popup);
		((TextView) dialog.findViewById(R.id.signin_content)).setText(msg);
		dialog.findViewById(R.id.signin_btn_check).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
