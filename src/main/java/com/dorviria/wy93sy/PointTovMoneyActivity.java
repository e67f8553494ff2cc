/*
 * Lets the user exchange points for platform coins. On start it shows the nickname and point
 * balance passed in the launching intent. It then asks the server for the exchange rule, which is
 * stored in Rule. Rule drives both the live coin preview in the text watcher and the checks in the
 * click handler. On confirm, the entered amount is checked against the balance and the rule,
 * rounded down to a multiple of Rule, and posted. Both requests send User_ID and BoxToken from
 * preferences and decrypt the reply before parsing it as JSON.
 */
package com.dorviria.wy93sy;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.dorviria.core.ReadBitmap;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PointTovMoneyActivity extends BaseActivity{
	private TextView user_nickname;
	private TextView point_value;
	private EditText point_edit;
	private TextView point_rule;
	private TextView comfirm_money;
	private Button point_btn;
	private ImageView back;
	/**
	 * Integer point balance: set from the intent in initViews and reduced locally after each
	 * successful exchange.
	 */
	private int Points;
	/**
	 * Points needed per coin; stays 0 until the rule request succeeds, and while it is 0 no
	 * exchange is allowed.
	 */
	private int Rule;
	private Bitmap bitmap;
	private View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.point_btn: {
				String point_txt = point_edit.getText().toString();
				// An empty field is caught here, so parseInt below only sees non-empty text.
				if (ValidateUtilImpl.isEmpty(point_txt)) {
					Util.showToast(PointTovMoneyActivity.this, "请输入兑换金额");
				} else {
					int input_point = Integer.parseInt(point_txt);
					if (input_point <= Points) {
						// Requires a known rule and at least one whole coin's worth of points.
						if (Rule > 0 && input_point >= Rule) {
							// Drops the leftover points before sending: with Rule 100 and input
							// 250, 250 - 250 % 100 sends 200.
							PointTovMoney(input_point = input_point
									- input_point % Rule);
						} else {
							Util.showToast(PointTovMoneyActivity.this,
									getResources().getString(R.string.ponit_not_allow));
						}
					} else {
						Util.showToast(PointTovMoneyActivity.this,
								getResources().getString(R.string.ponit_not_enough));
					}
				}
			}
				break;
			case R.id.back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_tov_money);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
		// The rule arrives asynchronously, so until it does, the preview shows 0 coins and the
		// button rejects every amount.
		GetPointTovMoneyRule();

		point_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().equals("") || s.toString().equals("null")) {
					comfirm_money.setText("0个平台币");
				} else {
					int input_point = Integer.parseInt(s.toString());
					// Integer division gives whole coins only: 250 points at Rule 100 previews as
					// 2 coins.
					comfirm_money.setText((Rule > 0 ? input_point / Rule : 0) + "个平台币");
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void initViews() {
		((TextView) this.findViewById(R.id.title_name)).setText("积分兑换");
		back = (ImageView) findViewById(R.id.back);
		user_nickname = (TextView) findViewById(R.id.user_nickname);
		point_value = (TextView) findViewById(R.id.point_value);
		point_rule = (TextView) findViewById(R.id.rule);
		point_edit = (EditText) findViewById(R.id.point_input);
		comfirm_money = (TextView) findViewById(R.id.comfirm_money);
		point_btn = (Button) findViewById(R.id.point_btn);
		String NickName = getIntent().getStringExtra("NickName");
		String Point = getIntent().getStringExtra("Point");
		if(ValidateUtilImpl.isEmpty(NickName)){
			user_nickname.setText(getResources().getString(R.string.nick_name));
		}else{
			user_nickname.setText(NickName);
		}
		if(ValidateUtilImpl.isEmpty(Point)){
			point_value.setText("0.0积分");
		}else{
			// Keeps only the part before the first dot, so "250.00" becomes 250 points.
			Points = Integer.parseInt(Point.substring(0, Point.indexOf(".")));
			point_value.setText(Points +".0 积分");
		}
		bitmap = ReadBitmap.readBitMap(PointTovMoneyActivity.this,
				R.mipmap.pointtomoney_bg);
		findViewById(R.id.pointtoMoney_layout).setBackgroundDrawable(
				new BitmapDrawable(bitmap));
		point_edit.setBackground(Util.getButtonBg("#ffffff", true, new float[] {
				5, 5, 5, 5, 5, 5, 5, 5 }));
		point_btn.setBackground(Util.getButtonBg("#F41444", true, new float[] {
				9, 9, 9, 9, 9, 9, 9, 9 }));
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		point_btn.setOnClickListener(listener);
	}

	// 积分兑换平台币
	public void PointTovMoney(final int point) {
		// The loading dialog is closed in onFailure or after the reply is handled.
		LoadingDialog.BulidDialog().showDialog(this);
		HttpUtils httpUtils = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.GetPointTovMoney("PointTovMoney", User_ID, point, BoxToken),this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						LoadingDialog.BulidDialog().dismiss();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						try {
							// The server reply is encrypted; it must be decrypted with the key and
							// IV before it can be read as JSON.
							String decodeStr = AESCode.decrypt(responseinfo.result,"YOUR_AES_KEY", "YOUR_AES_IV");
							LogUtil.d("积分兑换结果："+decodeStr);
							JSONObject obj = new JSONObject(decodeStr);
							int status = obj.getInt("Status");
							if (status == 1) {
								point_edit.setText("");
								// Updates the local balance instead of reloading it, so later
								// checks against Points use the new value.
								Points -= point;
								point_value.setText(Points +".0 积分");
								Util.showToast(PointTovMoneyActivity.this,
										"成功兑换" + point / Rule + "个平台币!");
							} else {
								// On a non-1 status the server's Err_Msg text is shown as is, and
								// the balance is left unchanged.
								Util.showToast(PointTovMoneyActivity.this,
										obj.getString("Err_Msg"));
							}
							LoadingDialog.BulidDialog().dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	// 获取积分兑换规则
	public void GetPointTovMoneyRule() {
		HttpUtils httpUtils = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.GetPointTovMoney("GetPointTovMoneyRule", User_ID, -1,BoxToken),this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						try {
							String decodeStr = AESCode.decrypt(responseinfo.result,
									"YOUR_AES_KEY", "YOUR_AES_IV");
							System.out.println("积分兑换规则：" + decodeStr);
							JSONObject obj = new JSONObject(decodeStr);
							int status = obj.getInt("Status");
							if (status == 1) {
								// From here on, both the preview and the exchange checks use the
								// server's rule.
								Rule = obj.getInt("Rule");
								point_rule.setText(Rule
										+ "积分=1平台币");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	@Override
	protected void onrefresh() {
		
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
	protected void onDestroy() {
		super.onDestroy();
		// Frees the background bitmap decoded in initViews.
		if (!bitmap.isRecycled()) {
			bitmap.recycle(); // 回收图片所占的内存
			bitmap = null;
			System.gc(); //提醒系统及时回收
		}
	}
}
