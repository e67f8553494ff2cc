/*
 * Binds a phone number to the logged-in user, or replaces an already bound one, through a two-step
 * flow: request an SMS code for the typed number, then submit it. UserSendCodeMessage posts the
 * request and decrypts the reply. On success it stores the returned code and message id in ncode
 * and nCodeMessage_ID and starts a one-second Timer; the main-thread handler runs the resend
 * countdown from its ticks. The bind button checks the typed code against ncode before calling
 * UserBindMobile, so a code must be requested first. The intent's type picks between a first
 * binding (1) and a change (2); a change also carries the old number, code and message id.
 */
package com.dorviria.usercenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号码
 */
public class BindPhoneActivity extends BaseActivity {

	private EditText input_phonenum, input_code;
	private Button auth_code_btn;
	private Button bind_phone_btn;
	private ImageView back;
	// 假如是变更绑定手机号码 需要传过来的一些值
	private String code;
	private String Mobile;
	private int CodeMessage_ID;
	/**
	 * Created anew on each successful code request, and cancelled by the handler when the
	 * countdown reaches 0.
	 */
	private Timer timer;
	/**
	 * Countdown value; each timer tick posts the current value and then decrements it, so the
	 * handler sees 60, 59, ... down to 0.
	 */
	private int seconds;
	/**
	 * Code returned by the server for the typed number; it stays null until a code request
	 * succeeds, and the bind button tests for that.
	 */
	private String ncode;
	private int userid;
	/**
	 * Message id of that same code request, sent with the bind request.
	 */
	private int nCodeMessage_ID;
	/**
	 * Read once in onCreate and passed with every request this screen makes.
	 */
	private String boxToken;

	/**
	 * 1 means first binding, 2 means changing the bound number; it defaults to 1 when the intent
	 * has no "type" extra.
	 */
	private int type;

	/**
	 * Built with the looper of the thread that creates the activity, so messages from the Timer's
	 * background thread are handled on the UI thread where the button can be touched. msg.what
	 * carries the remaining seconds: 0 re-enables the button and stops the timer, and any other
	 * value becomes the countdown label.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				auth_code_btn.setEnabled(true);
				auth_code_btn.setText("重新获取");
				timer.cancel();
			} else {
				auth_code_btn.setText(msg.what + "秒后再次获取");
			}
		}
	};

	/**
	 * Starts the analytics session for this screen; onPause closes it.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		PushAgent.getInstance(this).onAppStart();
		// User id and token are loaded before any click can fire a request.
		userid = PreferencesUtils.getInt(this, "User_ID");
		boxToken = PreferencesUtils.getString(this, "BoxToken");
		initViews();

		initEnvent();
		// Only a change (type 2) reads the old number's details; for a first binding, code and
		// Mobile stay null and CodeMessage_ID stays 0.
		type = getIntent().getIntExtra("type", 1);
		if (type == 2) {
			CodeMessage_ID = getIntent().getIntExtra("CodeMessage_ID", 0);
			code = getIntent().getStringExtra("code");
			Mobile = getIntent().getStringExtra("phone");
		}
	}

	protected void initViews() {
		back = (ImageView) findViewById(R.id.back);
		((TextView) findViewById(R.id.title_name)).setText("绑定手机");
		input_phonenum = (EditText) findViewById(R.id.input_phonenum);
		input_code = (EditText) findViewById(R.id.inputcode);
		auth_code_btn = (Button) findViewById(R.id.authcode_btn);
		bind_phone_btn = (Button) findViewById(R.id.bind_phone_btn);
	}

	protected void onrefresh() {
	}

	protected void initEnvent() {
		auth_code_btn.setOnClickListener(listener);
		bind_phone_btn.setOnClickListener(listener);
		back.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both fields are read and trimmed on every click, whichever view was pressed.
			String inputPhoneNum = input_phonenum.getText().toString().trim();
			String inputCode = input_code.getText().toString().trim();
			switch (v.getId()) {
			case R.id.authcode_btn:
				// The number must pass matchPhone before a code is requested; sType 2 is the code
				// type sent for this screen.
				if (ValidateUtilImpl.matchPhone(inputPhoneNum)) {
					UserSendCodeMessage(inputPhoneNum, 2, userid);
				} else {
					Util.showToast(BindPhoneActivity.this, getResources()
							.getString(R.string.phone_num_notallow));
				}
				break;
			case R.id.bind_phone_btn:
				// ncode is null when no code request has succeeded yet, so binding without
				// requesting a code only shows a prompt.
				if (ncode != null) {
					if (!ncode.equals(inputCode)) {
						Util.showToast(BindPhoneActivity.this, getResources()
								.getString(R.string.phone_code_err));
					} else {
						// For a change, the old number, its code and message id go first, and the
						// typed number with the new code's id and code go second. For a first
						// binding, the typed number and code go first, and the new-number slots
						// get "", -1 and "". Any other type sends nothing.
						if (type == 2) {
							UserBindMobile("Change", Mobile, code, userid,
									CodeMessage_ID, inputPhoneNum,
									nCodeMessage_ID, ncode);
						} else if (type == 1) {
							UserBindMobile("Bind", inputPhoneNum, inputCode,
									userid, nCodeMessage_ID, "", -1, "");
						}
					}
				} else {
					Util.showToast(BindPhoneActivity.this, "请填写绑定信息");
				}
				break;
			case R.id.back:
				finish();
				break;
			}

		}
	};

	/**
	 * 获取手机验证码
	 * 
	 * @param Mobile
	 * @param sType
	 * @param userid
	 */
	private void UserSendCodeMessage(String Mobile, int sType, int userid) {
		HttpUtils httpPost = new HttpUtils();
		// The request body comes from UserCenterHttpBiz; nothing is done on failure, so the button
		// stays usable and no countdown starts.
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(sType,
						Mobile, userid, boxToken), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// The reply body is AES-decrypted with a fixed key and IV before being
							// parsed as JSON; Status 1 means success, and otherwise Err_Msg is
							// shown.
							String decodeStr = AESCode
									.decrypt(
											responseInfo.result,
											"AES_KEY_PLACEHOLDER",
											"AES_IV_PLACEHOLDER");
							LogUtil.d("用户信息获取结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								// Trimmed so it can equal the trimmed input compared in the click
								// listener.
								ncode = jsonObject.getString("Code").trim();
								nCodeMessage_ID = jsonObject
										.getInt("CodeMessage_ID");
								// 验证码重发设置
								seconds = 60;
								auth_code_btn.setEnabled(false);
								// 60秒后重新获取
								timer = new Timer();
								// With delay 0 and period 1000 ms, the first tick posts 60 at
								// once, and about 60 seconds later the tick posting 0 resets the
								// button.
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										BindPhoneActivity.this.handler
												.sendEmptyMessage(seconds--);
									}
								}, 0, 1000);
							} else {
								Util.showToast(BindPhoneActivity.this,
										jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * oAction is final because the callback reads it to choose the success message.
	 */
	private void UserBindMobile(final String oAction, String Mobile,
			String code, int userid, int CodeMessage_ID, String nMobile,
			int nCodeMessage_ID, String nCode) {
		// The loading dialog is dismissed in onFailure and in the finally block of onSuccess, so
		// it closes whether parsing succeeds or throws JSONException.
		LoadingDialog.BulidDialog().showDialog(this);
		HttpUtils httpPost = new HttpUtils();
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(JointParams.BindMobile(oAction, userid,
						Mobile, CodeMessage_ID, code, nMobile,
						nCodeMessage_ID, nCode, boxToken), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LoadingDialog.BulidDialog().dismiss();
						System.out.println("错误信息：" + msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode
									.decrypt(
											responseInfo.result,
											"AES_KEY_PLACEHOLDER",
											"AES_IV_PLACEHOLDER");
							LogUtil.d("手机绑定结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								if (oAction.equals("Bind"))
									Util.showToast(BindPhoneActivity.this,
											"绑定成功");
								else {
									Util.showToast(BindPhoneActivity.this,
											"变更绑定成功");
								}
								// On success the screen closes and returns to the previous one.
								finish();
							} else {
								Util.showToast(BindPhoneActivity.this,
										jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							LoadingDialog.BulidDialog().dismiss();
						}
					}
				});
	}

}
