/*
 * Asks the payment endpoint whether the order saved in preferences has been paid, and tells the
 * user the outcome in a toast. The constructor only fixes the context and payment method. The user
 * id, token and order number are read from preferences when GetPayOrderResult runs, so the order
 * must already be stored by then. The reply is decrypted, parsed as JSON, then checked in order:
 * Status first, then IsPay.
 */
package com.dorviria.paycenter;

import android.content.Context;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单支付结果：向服务器查询刚下的订单（prefs "OrderNo"）是否已支付，并提示用户
 */
public class PayOrderResult {

	private Context context;
	/**
	 * 支付ID 1为支付宝 2为银联 21为微信
	 */
	private int PaymentID;

	public PayOrderResult(Context context, int PaymentID) {
		this.context = context;
		this.PaymentID = PaymentID;
	}

	public void GetPayOrderResult() {
		int User_ID = PreferencesUtils.getInt(context, "User_ID");
		String BoxToken = PreferencesUtils.getString(context, "BoxToken");
		String OrderNo = PreferencesUtils.getString(context, "OrderNo");
		HttpUtils httppost = new HttpUtils();
		httppost.send(HttpRequest.HttpMethod.POST, HttpManager.Pay,
				UserCenterHttpBiz.User(UserCenterHttpBiz.PayOrderResult(User_ID,
						OrderNo, PaymentID, BoxToken), context),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							String decodeStr = AESCode.decrypt(response.result,
									"AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.i("支付结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							// A Status other than 1 shows the server's Err_Msg and skips the paid
							// check. With Status 1 and IsPay true, the amount is shown; for
							// example, PayMoney 50 gives 充值成功，已到账50元.
							if (jsonObject.getInt("Status") != 1) {
								Util.showToast(context, jsonObject.getString("Err_Msg"));
							} else if (jsonObject.getBoolean("IsPay")) {
								Util.showToast(context, "充值成功，已到账"
										+ jsonObject.getInt("PayMoney") + "元");
							} else {
								Util.showToast(context, "订单未支付");
							}
						} catch (JSONException e) {
							// A reply missing Status, Err_Msg, IsPay or PayMoney ends here, and
							// the user sees no toast.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(context, context.getResources().getString(R.string.netErr));
					}
				});
	}
}
