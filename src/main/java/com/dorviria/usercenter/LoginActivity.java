/*
 * A login screen that fills the account field from saved preferences, and the password field too
 * unless the launching intent sets isChangePwd, then checks the input and runs a two-step exchange
 * with the server. UserLogin posts the MD5 of the typed password, AES-decrypts the reply and, on
 * Status 1, keeps BoxToken and User_ID in fields and records the user in the local database. It
 * then calls UserBoxTokenCheck, which posts that token back; only if this second reply also has
 * Status 1 are the token and id written to preferences and the screen closed. The BorS extra
 * decides whether the recharge screen opens after a successful login.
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
import com.dorviria.core.DBUtilImpl;
import com.dorviria.core.MD5;
import com.dorviria.core.MyDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.UserInfoEntity;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.paycenter.RechargeActivity;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class LoginActivity extends BaseActivity

{
	private ImageView back;
	private EditText accountEditText;
	private EditText pwdEditText;
	private Button   login_btn;
	private Button   to_register_btn;
	private TextView forget_pwd;
	/**
	 * BoxTokens and User_IDs carry the first reply's values until UserBoxTokenCheck's success
	 * callback writes them to preferences.
	 */
	private String BoxTokens = null;
	private int User_IDs;
	private String userPwd = null;
	/**
	 * One progress dialog shared by both requests; whichever callback runs next dismisses it.
	 */
	private MyDialog myDialog;
	private String userName;
	private boolean isChangPwd;
	/**
	 * Only the value 2 changes behaviour: RechargeActivity is started after a successful login;
	 * the intent default is 1.
	 */
	private int BorS;
	private DBUtilImpl dbUtil ;
	/**
	 * Static handle set in onCreate so other code can reach the live login screen.
	 */
	public static LoginActivity instence ;
	@Override
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		dbUtil = new DBUtilImpl(LoginActivity.this);
		instence = LoginActivity.this;
		PushAgent.getInstance(LoginActivity.this).onAppStart();
		// initViews must run before the isChangPwd check below, because it is where that flag is
		// read from the intent.
		initViews();
		initEnvent();
		
		accountEditText.setText(PreferencesUtils.getString(LoginActivity.this, "UserName"));
		if (isChangPwd) {
			pwdEditText.setText("");
		} else {
			pwdEditText.setText(PreferencesUtils.getString(LoginActivity.this, "PassWord"));
		}
		BorS = getIntent().getIntExtra("BorS", 1);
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
	protected void onrefresh() {

	}

	@Override
	protected void initViews()

	{
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("用户登录");
		back = (ImageView) findViewById(R.id.back);
		accountEditText = (EditText) findViewById(R.id.login_user);
		pwdEditText = (EditText) findViewById(R.id.login_pwd);
		login_btn = (Button) findViewById(R.id.login_btn);
		to_register_btn = (Button) findViewById(R.id.to_register_btn);
		forget_pwd = (TextView) findViewById(R.id.forget_pwd);
		// The flag defaults to false, so the stored password is filled in unless the caller asks
		// otherwise.
		isChangPwd = getIntent().getBooleanExtra("isChangePwd", false);
	}

	@Override
	protected void initEnvent()

	{
		login_btn.setOnClickListener(listener);
		back.setOnClickListener(listener);
		to_register_btn.setOnClickListener(listener);
		forget_pwd.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener()

	{
		@Override
		public void onClick(View view)

		{
			Intent intent;
			switch (view.getId()) {
				case R.id.login_btn :
					userName = accountEditText.getText().toString();
					userPwd = pwdEditText.getText().toString();
					// A name that passes CheckUserName goes on to the empty-password check. One
					// that fails gets the rule toast only if it is also not an email, so a failing
					// name that matches an email shows nothing and does not log in.
					if (ValidateUtilImpl.CheckUserName(userName)) {
						if (ValidateUtilImpl.isEmpty(userPwd)) {
							Util.showToast(LoginActivity.this, "请填密码!");
						} else {
							UserLogin();
						}
					} else if (!ValidateUtilImpl.matchEmail(userName)) {
						Util.showToast(LoginActivity.this, getResources().getString(R.string.username_rule));
					}
					break;
				case R.id.to_register_btn :
					intent = new Intent(LoginActivity.this, RegisterActivity.class);
					startActivity(intent);
					break;
				case R.id.back :
					finish();
					break;
				case R.id.forget_pwd :
					intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
					startActivity(intent);
					break;
			}
		}
	};

	public void UserLogin()

	{
		myDialog = new MyDialog(this, getResources().getString(R.string.loginging));
		myDialog.show();
		HttpUtils httpPost = new HttpUtils();
		String ip = PreferencesUtils.getString(LoginActivity.this, "IP");
		// Only this MD5 hash is sent and stored in the local user record; the typed password is
		// not written anywhere.
		final String PassWord = MD5.md5(userPwd);
		PreferencesUtils.putString(LoginActivity.this, "UserName", userName);
		// The saved password entry is removed before the request goes out, whatever the outcome,
		// while the user name is saved at once.
		PreferencesUtils.removeSetting(LoginActivity.this, "PassWord");
		
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(JointParams.Login(userName, PassWord, ip, LoginActivity.this), LoginActivity.this), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// Replies come back AES-encrypted and must be decrypted before they can be
					// parsed as JSON.
					String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
					JSONObject jsonObject = new JSONObject(decodeStr);
					if (jsonObject.getInt("Status") == 1) {
						BoxTokens = jsonObject.getString("BoxToken");
						User_IDs = jsonObject.getInt("User_ID");
						UserInfoEntity entity = new UserInfoEntity();
						entity.UserID = User_IDs;
						entity.UserName = userName;
						entity.PassWord = PassWord; //MD5加密密码
						//判断用户名是否存在
						//如果不存在将用户名存入数据库
						if(!dbUtil.CheckUserInfoForName(userName))
						{
							dbUtil.InsertUser(entity);
						}
						// The second step is started with the same id and token just placed in the
						// fields, read again from the reply.
						UserBoxTokenCheck(jsonObject.getInt("User_ID"), jsonObject.getString("BoxToken"));
						MobclickAgent.onProfileSignIn(accountEditText.getText().toString());
					} else {
						Util.showToast(LoginActivity.this, "登录失败：原因" + jsonObject.getString("Err_Msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				finally {
					if (myDialog != null) {
						myDialog.dismiss();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (myDialog != null) {
					myDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Second login step: confirms the token with the server and is the only place the login state
	 * is persisted and the screen finished.
	 */
	private void UserBoxTokenCheck(int User_ID, String boxToken) {
		HttpUtils httpPost = new HttpUtils();
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.UserBoxTokenCheck(User_ID, "Box", boxToken), LoginActivity.this), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
					LogUtil.d("登录结果"+decodeStr);
					JSONObject jsonObject = new JSONObject(decodeStr);
					if (jsonObject.getInt("Status") == 1) {
						// Saves the values kept by UserLogin, not values from this reply.
						PreferencesUtils.putString(LoginActivity.this, "BoxToken", BoxTokens);// 保存TOKen
						PreferencesUtils.putInt(LoginActivity.this, "User_ID", User_IDs);
						// With BorS 2 the recharge screen is started first, then this screen
						// finishes in both cases.
						if(BorS==2)
						{
							startActivity(new Intent(LoginActivity.this,RechargeActivity.class));
						}
						finish();
					} else {
						Util.showToast(LoginActivity.this, "登录失败：原因" + jsonObject.getString("Err_Msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				finally {
					if (myDialog != null) {
						myDialog.dismiss();
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Unlike the first step, a network failure here shows a toast.
				Util.showToast(LoginActivity.this, getResources().getString(R.string.netErr));
				if (myDialog != null) {
					myDialog.dismiss();
				}
			}
		});

	}
}
