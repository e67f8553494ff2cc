/*
 * Runs a wallet recharge screen where the user picks one of eight preset amounts or types a custom
 * one into pay9, picks a payment method, and presses pay_button to post an order to
 * HttpManager.Pay. The chosen amount is held only as text in comfirm_payvalue: every amount
 * handler rewrites it, and the pay handler parses it back. The chosen method is held in PaymentID,
 * which the shared click listener sets. Each server reply is AES-decrypted and read as JSON, and a
 * Status of 1 means success. After a successful order, PaymentID 1 and 2 hand off to
 * AliPayActivity or YeePayActivity through a static callback, while 21 makes a second request in
 * PayByWFT and opens PayPlugin, whose result comes back through onActivityResult.
 */
package com.dorviria.paycenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.ListViewAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import net.sourceforge.mirenor.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields DisCount and FrpID are shared with any code that reads them through the class, so
 * their values outlive a single instance of this screen.
 */
@SuppressLint("NewApi")
public class RechargeActivity extends BaseActivity {

	private final static String TAG = "RechargeActivity";
	/**
	 * 比例
	 */
	public static float DisCount;

	public static int wxPayResult;
	/**
	 * Starting value only; a row chosen in the card popup overwrites it.
	 */
	public static String FrpID = "SZX";
	/**
	 * 自定义充值最大金额
	 */
	protected static final int MIN_MARK = 100000;
	/**
	 * 自定义充值最小金额
	 */
	protected static final int MAN_MARK = 1;

	/**
	 * 返回
	 */
	private ImageView back;
	/**
	 * 需要充值的玩家账号
	 */
	private EditText account_input;

	/**
	 * 要充值的面额
	 */
	private TextView pay_value;

	/**
	 * pay1 to pay8 stand for the fixed amounts 10, 20, 50, 100, 200, 500, 1000 and 2000, which the
	 * click handler writes into both amount labels.
	 */
	private TextView pay1;
	private TextView pay2;
	private TextView pay3;
	private TextView pay4;
	private TextView pay5;
	private TextView pay6;
	private TextView pay7;
	private TextView pay8;
	/**
	 * The custom amount entry; its text watcher clamps the value and its focus listener mirrors it
	 * into the labels.
	 */
	private EditText pay9;

	/**
	 * 所选中的充值卡
	 */
	private TextView phone_server_name;

	/**
	 * 点击可弹出运营商
	 */
	private RelativeLayout check_paycard_layout;
	/**
	 * Filled in initViews with three entries, and popup row positions 0 to 2 index straight into
	 * it.
	 */
	private ArrayList<String> paycard_list;

	/**
	 * Replaced each time showpaycardpopup runs, so the item click handler always dismisses the
	 * most recently shown popup.
	 */
	private PopupWindow check_paycard_popup;

	/**
	 * 面额
	 */
	private RelativeLayout check_denomination_layout;

	/**
	 * 点击选择支付方式
	 */
	private RelativeLayout ali_pay_layout;
	private RelativeLayout wx_pay_layout;
	private RelativeLayout bank_pay_layout;
	private RelativeLayout phone_pay_layout;

	/**
	 * 支付方式是否选中
	 */
	private ImageView alicheck;
	private ImageView wxcheck;
	private ImageView bankcheck;
	private ImageView phonecheck;

	/**
	 * Visible for PaymentID 1, 2 and 21, hidden for 3; phone_layout is the reverse.
	 */
	private LinearLayout ali_wx_bank_layout;
	private LinearLayout phone_layout;

	/**
	 * 确认支付的金额
	 */
	public TextView comfirm_payvalue;
	/**
	 * 点击确认支付
	 */
	private Button pay_button;

	/**
	 * 支付ID 1为支付宝 2为银联 21为微信 3为充值卡
	 */
	private int PaymentID = 1;

	/**
	 * Sent as the trade type in the RequestMsg built by PayByWFT.
	 */
	private String TradeType = MainApplication.PAY_WX_WAP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		// With no extra the value defaults to 1, so the login redirect below only applies when a
		// caller passes 2 explicitly.
		int BoxOrSDK = getIntent().getIntExtra("BoxOrSDK", 1);
		long userId = PreferencesUtils.getInt(RechargeActivity.this, "User_ID");
		if (BoxOrSDK == 2 && userId < 0) {
			finish();
			Intent intent = new Intent();
			intent.setClass(RechargeActivity.this, LoginActivity.class);
			intent.putExtra("BorS", 2);
			startActivity(intent);
		}
		// initViews has to run before initEnvent and before the setText and watcher calls below,
		// since all of them use fields it assigns.
		initViews();
		initEnvent();
		// 获取充值比例
		GetPayDisCount();
		// 获取运营商以及其充值规则
		CardVerifyRule();
		// Prefills the account box with the stored user name; its text is what PayOrder sends as
		// the account to credit.
		account_input.setText(PreferencesUtils.getString(this, "UserName"));

		// The watcher keeps pay9 within 1 to MIN_MARK and mirrors it into both amount labels. Its
		// own setText calls fire the watcher again. Typing 150000 gives 150000 > 100000, so the
		// text becomes "100000", and the second pass takes the <= branch and shows "￥100000".
		pay9.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (start >= 0) {
					if (!s.toString().isEmpty()) {
						// Integer.parseInt throws on text that is not a whole number or that
						// overflows int, so the clamp only works for digit-only input within int
						// range.
						int num = Integer.parseInt(s.toString());
						if (num > MIN_MARK) {
							String s1 = String.valueOf(MIN_MARK);
							pay9.setText(s1);
							comfirm_payvalue.setText(String.valueOf("￥"
									+ pay9.getText().toString()));
							pay_value.setText(String.valueOf(pay9.getText()
									.toString() + "元"));
							Toast.makeText(RechargeActivity.this, "充值不能超过100000",
									Toast.LENGTH_SHORT).show();
						} else if (num <= MIN_MARK) {
							String.valueOf(MIN_MARK);

							comfirm_payvalue.setText(String.valueOf("￥"
									+ pay9.getText()));
							pay_value.setText(String.valueOf(pay9.getText()
									.toString() + "元"));
						} else if (num <= MAN_MARK) {
							pay9.setText(String.valueOf(MAN_MARK));
							comfirm_payvalue.setText(String.valueOf("￥"
									+ pay9.getText().toString()));
							pay_value.setText(String.valueOf(pay9.getText()
									.toString() + "元"));
						}
					} else {
						// Clearing the box writes "1" back, which calls the watcher again with "1"
						// and leaves the labels at "￥1" and "1元".
						pay9.setText("1");
						comfirm_payvalue.setText(String.valueOf("￥"
								+ pay9.getText().toString()));
						pay_value.setText(String.valueOf(pay9.getText()
								.toString() + "元"));
						Toast.makeText(RechargeActivity.this, "充值不能小于1",
								Toast.LENGTH_SHORT).show();
					}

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

	/**
	 * One listener serves every clickable view and switches on the view id. The row layout and the
	 * check icon of each method lead to identical handling.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ali_pay_layout:
				PaymentID = 1;
				changeImageView(alicheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.alicheck:
				PaymentID = 1;
				changeImageView(alicheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.wx_pay_layout:
				PaymentID = 21;
				changeImageView(wxcheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.wxcheck:
				PaymentID = 21;
				changeImageView(wxcheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.bank_pay_layout:
				PaymentID = 2;
				changeImageView(bankcheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.bankcheck:
				PaymentID = 2;
				changeImageView(bankcheck);
				ali_wx_bank_layout.setVisibility(View.VISIBLE);
				phone_layout.setVisibility(View.GONE);
				break;
			case R.id.phone_pay_layout:
				PaymentID = 3;
				changeImageView(phonecheck);
				ali_wx_bank_layout.setVisibility(View.GONE);
				phone_layout.setVisibility(View.VISIBLE);
				break;
			case R.id.phonecheck:
				PaymentID = 3;
				changeImageView(phonecheck);
				ali_wx_bank_layout.setVisibility(View.GONE);
				phone_layout.setVisibility(View.VISIBLE);
				break;
			case R.id.pay_button:
				String payMoneyStr = comfirm_payvalue.getText().toString();
				// comfirm_payvalue always starts with the "￥" sign, so substring(1) keeps only the
				// digits; "￥50" gives "50", and a bare "￥" gives an empty string and the error
				// toast.
				if (payMoneyStr.substring(1).isEmpty()) {
					Toast.makeText(RechargeActivity.this,
							getResources().getString(R.string.pay_error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				int paymoney = Integer.parseInt(payMoneyStr.substring(1));
				if (paymoney < 1) {
					Toast.makeText(RechargeActivity.this,
							getResources().getString(R.string.pay_error),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Only PaymentID 1, 2 and 21 place an order; with 3 selected, pressing pay does
				// nothing beyond the checks above.
				if (PaymentID == 1 || PaymentID == 2) {
					PayOrder(paymoney);
				} else if (PaymentID == 21) {
					PayOrder(paymoney);
				}

				break;
			case R.id.pay1:
				// The preset tile takes over as the amount source, and the pay9 focus listener
				// only reacts to gaining focus.
				pay9.clearFocus();
				changeTextview(pay1, null);
				comfirm_payvalue.setText(String.valueOf("￥10"));
				pay_value.setText(String.valueOf("10元"));
				break;
			case R.id.pay2:
				pay9.clearFocus();
				changeTextview(pay2, null);
				pay_value.setText(String.valueOf("20元"));
				comfirm_payvalue.setText(String.valueOf("￥20"));
				break;
			case R.id.pay3:
				pay9.clearFocus();
				changeTextview(pay3, null);
				pay_value.setText(String.valueOf("50元"));
				comfirm_payvalue.setText(String.valueOf("￥50"));

				break;

			case R.id.pay4:
				pay9.clearFocus();
				changeTextview(pay4, null);
				pay_value.setText(String.valueOf("100元"));
				comfirm_payvalue.setText(String.valueOf("￥100"));
				break;
			case R.id.pay5:
				pay9.clearFocus();
				changeTextview(pay5, null);
				pay_value.setText(String.valueOf("200元"));
				comfirm_payvalue.setText(String.valueOf("￥200"));
				break;
			case R.id.pay6:
				pay9.clearFocus();
				changeTextview(pay6, null);
				pay_value.setText(String.valueOf("500元"));
				comfirm_payvalue.setText(String.valueOf("￥500"));
				break;
			case R.id.pay7:
				pay9.clearFocus();
				changeTextview(pay7, null);
				pay_value.setText(String.valueOf("1000元"));
				comfirm_payvalue.setText(String.valueOf("￥1000"));
				break;
			case R.id.pay8:
				pay9.clearFocus();
				changeTextview(pay8, null);
				pay_value.setText(String.valueOf("2000元"));
				comfirm_payvalue.setText(String.valueOf("￥2000"));
				break;

			case R.id.pay9:
				// Focusing pay9 here also triggers the focus listener set in onResume, which
				// performs the same highlight and label updates.
				pay9.requestFocus();
				changeTextview(null, pay9);
				pay_value.setText(String.valueOf(pay9.getText().toString()
						+ "元"));
				comfirm_payvalue.setText(String.valueOf("￥"
						+ pay9.getText().toString()));
				break;
			case R.id.check_paycard_layout:
				showpaycardpopup(check_paycard_layout);
				break;
			// Closes the screen; no request in flight is cancelled.
			case R.id.back:
				finish();
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		// Pairs with MobclickAgent.onPause in onPause so the analytics session covers only the
		// time the screen is in front.
		MobclickAgent.onResume(this);
		// Set again on each resume; setOnFocusChangeListener replaces the earlier listener, so
		// only one is active.
		pay9.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					changeTextview(null, pay9);
					pay_value.setText(String.valueOf(pay9.getText().toString()
							+ "元"));
					comfirm_payvalue.setText(String.valueOf("￥"
							+ pay9.getText().toString()));
				}

			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onrefresh() {

	}

	@Override
	protected void initViews() {
		// Row order matters, because the popup maps positions 0, 1 and 2 to these names.
		paycard_list = new ArrayList<String>();
		paycard_list.add("移动充值卡");
		paycard_list.add("电信充值卡");
		paycard_list.add("联通充值卡");

		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("钱包充值");

		back = (ImageView) findViewById(R.id.back);
		account_input = (EditText) findViewById(R.id.account_input);
		pay_value = (TextView) findViewById(R.id.pay_value);
		pay1 = (TextView) findViewById(R.id.pay1);
		pay2 = (TextView) findViewById(R.id.pay2);
		pay3 = (TextView) findViewById(R.id.pay3);
		pay4 = (TextView) findViewById(R.id.pay4);
		pay5 = (TextView) findViewById(R.id.pay5);
		pay6 = (TextView) findViewById(R.id.pay6);
		pay7 = (TextView) findViewById(R.id.pay7);
		pay8 = (TextView) findViewById(R.id.pay8);
		pay9 = (EditText) findViewById(R.id.pay9);

		phone_server_name = (TextView) findViewById(R.id.phone_server_name);

		check_paycard_layout = (RelativeLayout) findViewById(R.id.check_paycard_layout);
		check_denomination_layout = (RelativeLayout) findViewById(R.id.check_denomination_layout);

		ali_pay_layout = (RelativeLayout) findViewById(R.id.ali_pay_layout);
		wx_pay_layout = (RelativeLayout) findViewById(R.id.wx_pay_layout);
		bank_pay_layout = (RelativeLayout) findViewById(R.id.bank_pay_layout);
		phone_pay_layout = (RelativeLayout) findViewById(R.id.phone_pay_layout);

		alicheck = (ImageView) findViewById(R.id.alicheck);
		wxcheck = (ImageView) findViewById(R.id.wxcheck);
		bankcheck = (ImageView) findViewById(R.id.bankcheck);
		phonecheck = (ImageView) findViewById(R.id.phonecheck);

		ali_wx_bank_layout = (LinearLayout) findViewById(R.id.ali_wx_bank_layout);
		phone_layout = (LinearLayout) findViewById(R.id.phone_layout);

		// The view id is comfirm_payvalues, with a trailing s, while the field has none.
		comfirm_payvalue = (TextView) findViewById(R.id.comfirm_payvalues);
		pay_button = (Button) findViewById(R.id.pay_button);
	}

	/**
	 * check_denomination_layout and account_input get the shared listener but have no case in its
	 * switch, so their clicks have no effect.
	 */
	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		pay1.setOnClickListener(listener);
		pay2.setOnClickListener(listener);
		pay3.setOnClickListener(listener);
		pay4.setOnClickListener(listener);
		pay5.setOnClickListener(listener);
		pay6.setOnClickListener(listener);
		pay7.setOnClickListener(listener);
		pay8.setOnClickListener(listener);
		pay9.setOnClickListener(listener);
		check_paycard_layout.setOnClickListener(listener);
		check_denomination_layout.setOnClickListener(listener);
		ali_pay_layout.setOnClickListener(listener);
		wx_pay_layout.setOnClickListener(listener);
		bank_pay_layout.setOnClickListener(listener);
		phone_pay_layout.setOnClickListener(listener);
		alicheck.setOnClickListener(listener);
		wxcheck.setOnClickListener(listener);
		bankcheck.setOnClickListener(listener);
		phonecheck.setOnClickListener(listener);
		pay_button.setOnClickListener(listener);
		account_input.setOnClickListener(listener);
	}

	/**
	 * Builds the order body from the stored User_ID and BoxToken, the account text, PaymentID and
	 * the amount, then wraps it through UserCenterHttpBiz.User. PaymentID is read again inside the
	 * callback when the reply arrives, so a method change made while the request is in flight
	 * changes which branch runs.
	 */
	public void PayOrder(final int PayMoney) {
		HttpUtils httppost = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.Pay,
				UserCenterHttpBiz.User(UserCenterHttpBiz.PayOrder(User_ID,
						account_input.getText().toString(), PaymentID,
						PayMoney, BoxToken), this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							// The reply body is AES-decrypted with a fixed key and IV before it is
							// read as JSON.
							String decodeStr = AESCode.decrypt(response.result,
									"AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							LogUtil.i("订单" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							int Status = jsonObject.getInt("Status");
							if (Status == 1) {
								String OrderNo = jsonObject
										.getString("Order_No");
								// The order number is saved under the preference key "OrderNo",
								// which other code can read later.
								PreferencesUtils.putString(
										RechargeActivity.this, "OrderNo",
										OrderNo);
								// Callback setup and the PayByWFT request only happen for order
								// numbers longer than three characters. The activity launch
								// further down runs whichever way this check goes.
								if (OrderNo.length() > 3) {
									if (PaymentID == 1) {
										// The callback is stored in a static field before
										// AliPayActivity starts below, so it is already in place
										// when that activity reports back. A result of "1" then
										// starts a PayOrderResult check for this PaymentID.
										AliPayActivity.requestCallBack = new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> response) {
												if (response.result
														.equals("1")) {
													System.out
															.println("支付返回结果为=========1");
													PayOrderResult OrderResult = new PayOrderResult(
															RechargeActivity.this,
															PaymentID);
													OrderResult
															.GetPayOrderResult();
												}

											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {

											}
										};
									} else if (PaymentID == 2) {
										// Same hand-off as for AliPayActivity, done through
										// YeePayActivity's static callback.
										YeePayActivity.requestCallBack = new RequestCallBack<String>() {

											@Override
											public void onSuccess(
													ResponseInfo<String> response) {
												if (response.result
														.equals("1")) {
													System.out
															.println("支付返回结果为=========1");
													PayOrderResult OrderResult = new PayOrderResult(
															RechargeActivity.this,
															PaymentID);
													OrderResult
															.GetPayOrderResult();
												}
											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {
											}
										};
									} else if (PaymentID == 21) {
										PayByWFT(PayMoney, OrderNo);
									}
								}

								if (PaymentID == 1) {
									Intent intent = new Intent(RechargeActivity.this,
											AliPayActivity.class);
									// FLAG_ACTIVITY_NEW_TASK starts the payment screen in a new
									// task.
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								} else if (PaymentID == 2) {
									Intent intent = new Intent(RechargeActivity.this,
											YeePayActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							} else {
								MsgBoxShow("操作失败",
										jsonObject.getString("Err_Msg"),
										RechargeActivity.this);
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
				});
	}

	/**
	 * 调起微信支付
	 */
	private void PayByWFT(final int PayMoney, String OrderNo) {
		// The loading dialog is dismissed in both outcomes: in the finally block of onSuccess and
		// in onFailure.
		LoadingDialog.BulidDialog().showDialog(this);
		HttpUtils httppost = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(this, "User_ID");
		String BoxToken = PreferencesUtils.getString(this, "BoxToken");
		// The stored IP preference goes into the request along with the order number and amount.
		String ip = PreferencesUtils.getString(this, "IP");
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.PayByWFT,
				UserCenterHttpBiz.User(UserCenterHttpBiz.PayByWFT(User_ID,
						BoxToken, PayMoney, OrderNo, ip, this),
						this), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							String decodeStr = AESCode.decrypt(response.result,
									"AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(decodeStr);
							int Status = jsonObject.getInt("Status");
							if (Status == 1) {
								String detailMsg = jsonObject
										.getString("Msg");
								if (decodeStr != null
										&& decodeStr.contains("|")) {
									// Msg is split on a literal pipe (escaped, because split takes
									// a regex), and the first field is the token id; a Msg of
									// "abc|xyz" gives "abc".
									String Token_id = detailMsg.split("\\|")[0];
									RequestMsg msg = new RequestMsg();
									msg.setTokenId(Token_id);
									msg.setTradeType(TradeType);
									// The payment plugin result arrives later through
									// onActivityResult.
									PayPlugin.unifiedH5Pay(RechargeActivity.this,
											msg);
								} else {
									MsgBoxShow("操作失败", "服务器异常！",
											RechargeActivity.this);
								}
							} else {
								MsgBoxShow("操作失败",
										jsonObject.getString("Err_Msg"),
										RechargeActivity.this);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							LoadingDialog.BulidDialog().dismiss();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LoadingDialog.BulidDialog().dismiss();
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	/**
	 * 获取充值比例
	 */
	private void GetPayDisCount() {
		// The request asks for the "GetPayDisCount" rule with argument 3. On Status 1 the reply's
		// DisCount string is parsed into the static DisCount, and otherwise its Err_Msg is shown
		// in a dialog.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Pay,
				UserCenterHttpBiz.User(UserCenterHttpBiz.PayDisCountRule(
						"GetPayDisCount", 3), this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("未连接上网络");
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							String decodeStr = AESCode.decrypt(response.result,
									"AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(decodeStr);
							int Status = jsonObject.getInt("Status");
							if (Status == 1) {
								// Float.parseFloat throws NumberFormatException on non-numeric
								// text, and only JSONException is caught around it.
								DisCount = Float.parseFloat(jsonObject
										.getString("DisCount"));
								LogUtil.i("卡支付充值比例" + DisCount);
							} else {
								MsgBoxShow("提示",
										jsonObject.getString("Err_Msg"),
										RechargeActivity.this);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});

	}

	/**
	 * 获取运营商以及其充值规则
	 */
	private void CardVerifyRule() {
		// Requests the "CardVerifyRule" rule with argument -1 and logs the decrypted reply.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Pay,
				UserCenterHttpBiz.User(UserCenterHttpBiz.PayDisCountRule(
						"CardVerifyRule", -1), this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// Decryption runs outside the try block, so an exception it raises is not
						// caught by the JSONException handler.
						String decodeStr = AESCode.decrypt(response.result,
								"AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
						LogUtil.i("充值规则" + decodeStr);
						try {
							JSONObject jsonObject = new JSONObject(decodeStr);
							jsonObject.getJSONArray("CardRuleList");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (data != null) {
			// 支付结果回调
			String respCode = data.getExtras().getString("resultCode");
			// TextUtils.isEmpty covers a null extra, and the comparison ignores case, so "SUCCESS"
			// also counts as success.
			if (!TextUtils.isEmpty(respCode)
					&& respCode.equalsIgnoreCase("success")) {
				// 成功
				PayOrderResult OrderResult = new PayOrderResult(this, 21);
				OrderResult.GetPayOrderResult();
			} else {
				// 取消
				Toast.makeText(this, "未支付", Toast.LENGTH_LONG).show();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 改变支付选择方式
	 * 
	 * @param view
	 */
	private void changeImageView(ImageView view) {
		// Resets all four method icons to unchecked, then marks only the given one, so exactly one
		// shows as chosen.
		alicheck.setBackgroundResource(R.mipmap.ncheck);
		wxcheck.setBackgroundResource(R.mipmap.ncheck);
		bankcheck.setBackgroundResource(R.mipmap.ncheck);
		phonecheck.setBackgroundResource(R.mipmap.ncheck);
		view.setBackgroundResource(R.mipmap.check);
	}

	/**
	 * 改变款数选中
	 */
	private void changeTextview(TextView tView, EditText eText) {
		// Resets all nine amount views to the plain style, then highlights one. tView wins if both
		// arguments are given, and with both null nothing stays highlighted.
		pay1.setTextColor(Color.parseColor("#252525"));
		pay1.setBackgroundResource(R.drawable.home_more_btn5);
		pay2.setTextColor(Color.parseColor("#252525"));
		pay2.setBackgroundResource(R.drawable.home_more_btn5);
		pay3.setTextColor(Color.parseColor("#252525"));
		pay3.setBackgroundResource(R.drawable.home_more_btn5);
		pay4.setTextColor(Color.parseColor("#252525"));
		pay4.setBackgroundResource(R.drawable.home_more_btn5);
		pay5.setTextColor(Color.parseColor("#252525"));
		pay5.setBackgroundResource(R.drawable.home_more_btn5);
		pay6.setTextColor(Color.parseColor("#252525"));
		pay6.setBackgroundResource(R.drawable.home_more_btn5);
		pay7.setTextColor(Color.parseColor("#252525"));
		pay7.setBackgroundResource(R.drawable.home_more_btn5);
		pay8.setTextColor(Color.parseColor("#252525"));
		pay8.setBackgroundResource(R.drawable.home_more_btn5);
		pay9.setTextColor(Color.parseColor("#252525"));
		pay9.setBackgroundResource(R.drawable.home_more_btn5);

		if (tView != null) {
			tView.setTextColor(Color.parseColor("#FF9900"));
			tView.setBackgroundResource(R.mipmap.okx);
		} else if (eText != null) {
			eText.setTextColor(Color.parseColor("#FF9900"));
			eText.setBackgroundResource(R.mipmap.okx);
		}

	}

	/**
	 * 运营商弹出框
	 * 
	 * @param view
	 */
	private void showpaycardpopup(View view) {
		// Builds a new list each time, showing the three names from paycard_list.
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.WHITE);

		ListView tv = new ListView(this);
		tv.setDividerHeight(0);
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(tv);
		tv.setAdapter(new ListViewAdapter(this, paycard_list));
		tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shows the chosen card name and sets FrpID by row position before closing the
				// popup.
				phone_server_name.setText(paycard_list.get(position));
				if (position == 0) {
					FrpID = "";
				} else if (position == 1) {
					FrpID = "";
				} else if (position == 2) {
					FrpID = "";
				}
				check_paycard_popup.dismiss();
			}
		});

		check_paycard_popup = new PopupWindow(layout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable is needed for setOutsideTouchable to dismiss the popup on a touch
		// outside it.
		check_paycard_popup.setBackgroundDrawable(new BitmapDrawable());
		check_paycard_popup.setFocusable(true);
		check_paycard_popup.setOutsideTouchable(true);
		int[] location = new int[2];
		// 获取控件在屏幕的绝对位置
		view.getLocationOnScreen(location);

		// Opens the list just below the card selection row.
		check_paycard_popup.showAsDropDown(view);

	}

	/**
	 * Static so the network callbacks can show a dialog on whichever activity they pass. The "确定"
	 * button has a null listener, so pressing it just closes the dialog.
	 */
	public static void MsgBoxShow(String title, String msg,
			Activity content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(content);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", null);

		builder.show();
	}
}
