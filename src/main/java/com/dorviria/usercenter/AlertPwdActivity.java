/*
 * Changes the password. The form checks that the old password is present and that the new one
 * passes the password rule and matches its confirmation. It then sends both as MD5 hashes with the
 * stored user id and token. On Status 1 the stored login is removed and LoginActivity opens with
 * isChangePwd set, closing this screen; otherwise the server's Err_Msg is shown. The loading
 * dialog is dismissed on every outcome, in finally or in onFailure.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.os.Bundle;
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
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码：凭原密码设新密码，成功后重新登录
 */
public class AlertPwdActivity extends BaseActivity {
	private ImageView back;
	private EditText opwd_edit, npwd_edit, cpwd_edit;
	private Button confirm_alertpwd_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alert_pwd);
		initViews();
		initEnvent();
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("修改密码");
		back = (ImageView) findViewById(R.id.back);
		opwd_edit = (EditText) findViewById(R.id.opwd_edit);
		npwd_edit = (EditText) findViewById(R.id.npwd_edit);
		cpwd_edit = (EditText) findViewById(R.id.cpwd_edit);
		confirm_alertpwd_btn = (Button) findViewById(R.id.confirm_alertpwd_btn);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		confirm_alertpwd_btn.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirm_alertpwd_btn:
				String opwd = opwd_edit.getText().toString().trim();
				String npwd = npwd_edit.getText().toString().trim();
				// Checks run in order and stop at the first failure, so only one toast shows; the
				// old password is only checked for emptiness, not against the rule.
				if (ValidateUtilImpl.isEmpty(opwd)) {
					Util.showToast(AlertPwdActivity.this, "请输入原密码");
				} else if (!ValidateUtilImpl.CheckPassword(npwd)) {
					Util.showToast(AlertPwdActivity.this, getResources().getString(R.string.password_rule));
				} else if (!npwd.equals(cpwd_edit.getText().toString().trim())) {
					Util.showToast(AlertPwdActivity.this, getResources().getString(R.string.tow_password_not_allow));
				} else {
					// The request is built from these hashes, not from the typed text.
					UserModifyPassword(MD5.md5(opwd), MD5.md5(npwd));
				}
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};

	/**
	 * 修改密码；成功后本地退出登录，转到登录界面
	 */
	private void UserModifyPassword(String oldPassWord, String passWord) {
		LoadingDialog.BulidDialog().showDialog(this);
		int userid = PreferencesUtils.getInt(this, "User_ID");
		String boxToken = PreferencesUtils.getString(this, "BoxToken");
		new HttpUtils().send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(JointParams.UserModifyPassword(userid, oldPassWord, passWord, boxToken), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// The network error is only logged; the dialog is dismissed here because
						// onSuccess and its finally do not run on failure.
						LogUtil.e(getResources().getString(R.string.netErr));
						LoadingDialog.BulidDialog().dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								// Removing these three keys signs the user out locally before the
								// login screen opens.
								PreferencesUtils.removeSetting(AlertPwdActivity.this, "User_ID");
								PreferencesUtils.removeSetting(AlertPwdActivity.this, "BoxToken");
								PreferencesUtils.removeSetting(AlertPwdActivity.this, "PassWord");
								Util.showToast(AlertPwdActivity.this,
										getResources().getString(R.string.change_pwdSuccess_login_out));
								Intent intent = new Intent(AlertPwdActivity.this, LoginActivity.class);
								intent.putExtra("isChangePwd", true);
								startActivity(intent);
								// Finishing here means back from the login screen does not return
								// to the form.
								finish();
							} else {
								Util.showToast(AlertPwdActivity.this, "修改密码失败：原因" + jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							// A malformed reply only prints the stack trace; the finally block
							// still dismisses the dialog.
							e.printStackTrace();
						} finally {
							LoadingDialog.BulidDialog().dismiss();
						}
					}
				});
	}

	@Override
	protected void onrefresh() {
	}
}
