/*
 * Registers a new account: the register button checks the account name and both password fields on
 * the device, then UserRegister posts the name, an MD5 hash of the password and the stored "IP"
 * preference to the user endpoint. On Status 1, the AES-encrypted JSON reply fills User_ID and
 * BoxToken fields, saves the name to preferences and to the local user table, logs an analytics
 * event and starts UserBoxTokenCheck. When that second request succeeds, it stores the token and
 * ID in preferences and closes both this screen and the login screen; every failure shows a toast
 * and dismisses the progress dialog.
 */
package com.dorviria.usercenter;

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
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 用户注册界面
 */
public class RegisterActivity extends BaseActivity {

	private ImageView back;
	private EditText userEditText;
	private EditText pwdEditText;
	private EditText comfirm_pwdEditText;
	private Button register_btn;
	/**
	 * Set in the registration callback and read later by the token-check callback, which writes it
	 * to preferences; it holds 0 until a registration succeeds.
	 */
	private int User_IDs;
	/**
	 * Progress dialog that covers the whole register-then-verify sequence; the failure branches of
	 * both requests dismiss it.
	 */
	private MyDialog myDialog;
	/**
	 * Token from the registration reply, kept for the token-check callback; null until a
	 * registration succeeds.
	 */
	private  String BoxTokens=null;
	/**
	 * onCreate creates this local user database before any click can reach the insert in the
	 * registration callback.
	 */
	private DBUtilImpl dbUtil;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		PushAgent.getInstance(this).onAppStart();
		// 初始化本地数据库
		dbUtil = new DBUtilImpl(this);
		initViews();
	}

	/*
	 * 友盟统计
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are attached on every resume; setOnClickListener replaces the earlier
		// listener, so repeated resumes never stack handlers.
		initEnvent();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/*
	 * 初始化控件
	 */
	@Override
	protected void initViews() {
		back = (ImageView) findViewById(R.id.back);
		((TextView) findViewById(R.id.title_name)).setText("用户注册");
		userEditText = (EditText) findViewById(R.id.register_user);
		pwdEditText = (EditText) findViewById(R.id.register_pwd);
		comfirm_pwdEditText = (EditText) findViewById(R.id.register_confirm_pwd);
		register_btn = (Button) findViewById(R.id.register_btn);
	}

	/*
	 * 初始化事件
	 */
	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = userEditText.getText().toString();
				// An account that fails CheckUserName is always rejected here; the hint toast
				// appears only when it also fails matchEmail, so an email-shaped account returns
				// with no message.
				if (!ValidateUtilImpl.CheckUserName(account)) {
					if (!ValidateUtilImpl.matchEmail(account)) {
						Util.showToast(RegisterActivity.this,"账号提示：5-16位字符,支持字母、数字及\"_\"组合。");
					}
					return;
				}
				String pwd = pwdEditText.getText().toString();
				String comfirm_pwd = comfirm_pwdEditText.getText().toString();
				// The checks run in order and stop at the first failure: password format, then a
				// non-empty confirmation, then an exact match, so "abc123" against "abc124" shows
				// the mismatch toast.
				if (!ValidateUtilImpl.CheckPassword(pwd)) {
					Util.showToast(RegisterActivity.this,"密码可以为数字，字母，下划线，6-16位!");
					return;
				} else if (ValidateUtilImpl.isEmpty(comfirm_pwd)) {
					Util.showToast(RegisterActivity.this,"请填确认密码!");
					return;
				} else if (!pwd.equals(comfirm_pwd)) {
					Util.showToast(RegisterActivity.this,"两次输入密码不同!");
					return;
				}
				// 注册
				UserRegister();
			}
		});
	}

	/*
	 * 用户注册
	 */
	private void UserRegister() {
		myDialog=new MyDialog(this, getResources().getString(R.string.regiesting));
		myDialog.show();
		HttpUtils httpPost = new HttpUtils();
		String ip = PreferencesUtils.getString(this, "IP");
		// Only the MD5 hash leaves this method, and the same hash is what gets stored in the local
		// user row below.
		final String PassWord=MD5.md5(pwdEditText.getText().toString());
		final String UserName = userEditText.getText().toString();
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(JointParams.Register(UserName, PassWord, ip, this), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(RegisterActivity.this, getResources().getString(R.string.netErr));
						if (myDialog!=null) {
							myDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String decodeStr;
						try {
							decodeStr = AESCode.decrypt(responseInfo.result,"AES_KEY_PLACEHOLDER","AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(decodeStr);
							// optInt logs 0 when Status is missing, while getInt on the next line
							// throws JSONException in that case, and the catch below only prints a
							// stack trace.
							LogUtil.d("注册结果:"+ jsonObject.optInt("Status"));
							if (jsonObject.getInt("Status") == 1) {
								Util.showToast(RegisterActivity.this,"注册成功");
								// These fields are filled before the token check starts, so its
								// callback, which runs later, can persist them.
								BoxTokens=jsonObject.getString("BoxToken");
								User_IDs=jsonObject.getInt("User_ID");
								/*
								 * 登录验证
								 */
								UserBoxTokenCheck(jsonObject.getInt("User_ID"),jsonObject.getString("BoxToken"));
								// The token-check request is asynchronous, so these steps run
								// before its reply arrives.
								PreferencesUtils.putString(RegisterActivity.this, "UserName",UserName);
					             //添加用户注册映射接口
				                 Map<String, String> map = new HashMap<String, String>();
				                 map.put("typeRegiest", "regiest");
				                 MobclickAgent.onEvent(RegisterActivity.this, "usersRegiest",map);
				                 //保存用户的数据到本地
				                 UserInfoEntity ue=new UserInfoEntity();
				                 ue.UserID=User_IDs;
				                 ue.UserName=UserName;
				                 ue.PassWord=PassWord;
				                 // The row is inserted only when the name is not already in the
				                 // local table, so registering the same name twice leaves one row.
				                 if (!dbUtil.CheckUserInfoForName(UserName)) {
				                 	//把数据保存在本地
					 				dbUtil.InsertUser(ue);
								}
							} else {
								Util.showToast(RegisterActivity.this, "注册失败：原因"+jsonObject.getString("Err_Msg"));
								if (myDialog!=null) {
									myDialog.dismiss();
								}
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

	/*
	 * 登录
	 */
	private void UserBoxTokenCheck(int User_ID,final String boxToken) {
		HttpUtils httpPost = new HttpUtils();
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserBoxTokenCheck(
						User_ID, "Box", boxToken), this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(RegisterActivity.this, getResources().getString(R.string.netErr));
						if (myDialog!=null) {
							myDialog.dismiss();
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String dcodeStr = AESCode.decrypt(responseInfo.result,"AES_KEY_PLACEHOLDER","AES_IV_PLACEHOLDER");
							System.out.println("登录结果"+dcodeStr);
							JSONObject jsonObject = new JSONObject(dcodeStr);
							if (jsonObject.getInt("Status") == 1) {
								// Stores the fields from the registration reply rather than the
								// boxToken parameter; both hold the same token because the fields
								// were set just before this request was sent.
								PreferencesUtils.putString(RegisterActivity.this, "BoxToken",BoxTokens);
								PreferencesUtils.putInt(RegisterActivity.this, "User_ID",User_IDs);
							finish();
							// Also closes the login screen through its static instence reference,
							// so going back skips past it.
							LoginActivity.instence.finish();
							} else {
								Util.showToast(RegisterActivity.this, "验证失败：原因"+jsonObject.getString("Err_Msg"));
								if (myDialog!=null) {
									myDialog.dismiss();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
