/*
 * Runs the lucky-draw screen. On creation it fetches the number of draws left and the prize names.
 * Each confirmed draw posts a request that spends one draw and returns the prize and the new
 * count. Both requests go to the user endpoint with the user id and token from preferences, and
 * both replies pass through decode before Status is checked. The start button only opens a confirm
 * dialog; the draw itself is sent from that dialog's confirm button.
 */
package com.dorviria.square;

import android.app.Dialog;
import android.content.Intent;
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

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 抽奖：剩余次数与奖品，每次抽奖用掉一次机会，奖品记入获奖记录
 */
public class LackActivity extends BaseActivity {

	private ImageView back;
	/**
	 * 剩余抽奖次数
	 */
	private TextView lackNum;
	/**
	 * 奖品
	 */
	private TextView luckypan;
	private Button start_btn;
	/**
	 * 本次抽中的奖品
	 */
	private TextView mywinned;
	/**
	 * 获奖记录
	 */
	private TextView win_jilu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lack);
		initViews();
		initEnvent();
		UserDrawNum();
	}

	@Override
	public void onResume() {
		super.onResume();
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
		tvTitle.setText("抽奖");
		back = (ImageView) findViewById(R.id.back);
		lackNum = (TextView) findViewById(R.id.lackNum);
		luckypan = (TextView) findViewById(R.id.id_luckypan);
		start_btn = (Button) findViewById(R.id.id_start_btn);
		mywinned = (TextView) findViewById(R.id.mywinned);
		win_jilu = (TextView) findViewById(R.id.win_jilu);
	}

	/**
	 * One listener serves the back button, the start button and the record link, switching on the
	 * clicked view's id. Any other id is ignored.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.id_start_btn:
				showPopup();
				break;
			case R.id.win_jilu:
				startActivity(new Intent(LackActivity.this, WinningRecordActivity.class));
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		start_btn.setOnClickListener(listener);
		win_jilu.setOnClickListener(listener);
	}

	@Override
	protected void onrefresh() {

	}

	/**
	 * 确认抽奖弹框
	 */
	private void showPopup() {
		// A new dialog is built on every tap, so its text and both button handlers are set up
		// fresh each time.
		final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
		dialog.setContentView(R.layout.activity_lack_popup);
		((TextView) dialog.findViewById(R.id.lack_content)).setText("抽奖将用掉一次抽奖机会，确定抽奖吗？");
		dialog.findViewById(R.id.lack_cancle_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.lack_comfirm_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before the draw is sent. The result then appears in this
				// activity's views, not in the dialog.
				dialog.dismiss();
				UserDraw();
			}
		});
		dialog.show();
	}

	/**
	 * 剩余抽奖次数与奖品
	 */
	private void UserDrawNum() {
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		HttpUtils httppost = new HttpUtils();
		// Type 0 asks for the remaining count and prize list; Type 1 would return the paged win
		// record. Page 0 is passed because this form is not paged.
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserDrawNum(0, User_ID, BoxToken, 0), this),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jsonObject = decode(response);
							if (jsonObject.getInt("Status") == 1) {
								lackNum.setText("您还有" + jsonObject.getInt("DrawNum") + "次抽奖机会");
								JSONArray prizes = jsonObject.getJSONArray("PrizeList");
								StringBuilder names = new StringBuilder("奖品：");
								for (int i = 0; i < prizes.length(); i++) {
									// Names are joined with 、 and no leading separator. Prizes A,
									// B, C give 奖品：A、B、C, and an empty PrizeList leaves just 奖品：.
									names.append(i == 0 ? "" : "、").append(prizes.getJSONObject(i).getString("Name"));
								}
								luckypan.setText(names);
							} else {
								Util.showToast(LackActivity.this, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(LackActivity.this, getResources().getString(R.string.netErr));
					}
				});
	}

	/**
	 * 抽奖
	 */
	private void UserDraw() {
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		HttpUtils httppost = new HttpUtils();
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserDraw(User_ID, BoxToken), this),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							JSONObject jsonObject = decode(response);
							if (jsonObject.getInt("Status") == 1) {
								// The new count comes from the draw reply itself, so no second
								// UserDrawNum request is needed to update it.
								lackNum.setText("您还有" + jsonObject.getInt("DrawNum") + "次抽奖机会");
								mywinned.setText("恭喜您抽中：" + jsonObject.getString("Prize_Name"));
							} else {
								Util.showToast(LackActivity.this, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							// A reply without the expected keys ends here silently, leaving the
							// previous count and prize text on screen.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(LackActivity.this, getResources().getString(R.string.netErr));
					}
				});
	}

	/**
	 * Shared by both requests. It decrypts the reply with the fixed key and IV, logs the plain
	 * text, and parses it. Text that is not a JSON object throws JSONException into the caller's
	 * catch.
	 */
	private static JSONObject decode(ResponseInfo<String> response) throws JSONException {
		String decodeStr = AESCode.decrypt(response.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
		LogUtil.i("抽奖" + decodeStr);
		return new JSONObject(decodeStr);
	}
}
