/*
 * First step of changing the bound phone: it sends a code to the number that is bound now, passed
 * in as the "phone" extra, and checks what the user types against that code. A match hands the
 * number, the code and the message id on to BindPhoneActivity with type 2. A successful send
 * disables the code button and starts a one-second timer. Its ticks reach the main-thread handler
 * as message numbers that count the seconds left.
 */
package com.dorviria.usercenter;

import android.content.Intent;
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
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 变更绑定手机第一步：验证原手机号，再到 BindPhoneActivity 绑定新号码
 */
public class AlertBindPhoneActivity extends BaseActivity {
	private ImageView back;
	private TextView now_phone;
	private EditText alertinput;
	private Button auth_code_btn, alert_phone;
	private String phone;
	/**
	 * Code returned by the server, trimmed; null until a send succeeds, which the next-step button
	 * checks.
	 */
	private String code;
	/**
	 * Id of the sent code message, passed on to BindPhoneActivity.
	 */
	private int CodeMessage_ID;
	private Timer timer;
	/**
	 * Seconds left before a new code may be requested; decremented on the timer thread.
	 */
	private int seconds;

	/**
	 * msg.what carries the seconds left: 0 re-enables the button and stops the timer, any other
	 * value is shown as a countdown.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_bind_phone);
		phone = getIntent().getStringExtra("phone");
		initViews();
		initEnvent();
		now_phone.setText("当前绑定手机：" + phone);
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("变更绑定手机");
		back = (ImageView) findViewById(R.id.back);
		now_phone = (TextView) findViewById(R.id.now_phone);
		alertinput = (EditText) findViewById(R.id.alertinput);
		auth_code_btn = (Button) findViewById(R.id.authcode_btn);
		alert_phone = (Button) findViewById(R.id.alert_phone);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		auth_code_btn.setOnClickListener(listener);
		alert_phone.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.authcode_btn:
				UserSendCodeMessage();
				break;
			case R.id.alert_phone:// 下一步
				// The check is made against the code the server returned, with both sides trimmed.
				if (code == null) {
					Util.showToast(AlertBindPhoneActivity.this, "请先获取验证码");
				} else if (!code.equals(alertinput.getText().toString().trim())) {
					Util.showToast(AlertBindPhoneActivity.this, getResources().getString(R.string.phone_code_err));
				} else {
					Intent intent = new Intent(AlertBindPhoneActivity.this, BindPhoneActivity.class);
					// The extras carry the verified code and its message id so the next screen
					// receives them together with type 2.
					intent.putExtra("type", 2);
					intent.putExtra("phone", phone);
					intent.putExtra("code", code);
					intent.putExtra("CodeMessage_ID", CodeMessage_ID);
					startActivity(intent);
					// This screen closes, so back from the next screen does not return here.
					finish();
				}
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};

	/**
	 * 给原手机号发验证码（sType 3：变更前验证已绑定的手机）
	 */
	private void UserSendCodeMessage() {
		int userid = PreferencesUtils.getInt(this, "User_ID");
		String boxToken = PreferencesUtils.getString(this, "BoxToken");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(3, phone, userid, boxToken), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LogUtil.e(getResources().getString(R.string.netErr));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								code = jsonObject.getString("Code").trim();
								CodeMessage_ID = jsonObject.getInt("CodeMessage_ID");
								// 60秒后才能重新获取
								seconds = 60;
								auth_code_btn.setEnabled(false);
								timer = new Timer();
								timer.schedule(new TimerTask() {
									@Override
									public void run() {
										// Posts the current value, then decrements it, so the
										// first message is 60.
										handler.sendEmptyMessage(seconds--);
									}
								}, 0, 1000);
							} else {
								// A Status other than 1 shows the server's message and starts no
								// countdown.
								Util.showToast(AlertBindPhoneActivity.this, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Timer is null if no code was ever sent; cancelling stops ticks from posting after the
		// screen is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onrefresh() {
	}
}
