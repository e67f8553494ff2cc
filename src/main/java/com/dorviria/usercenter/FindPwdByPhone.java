/*
 * Resets a game account's password using an SMS code sent to the user's phone. The code button
 * validates the number and requests a code; on success the server's CodeMessage_ID is kept in a
 * field and a one-second Timer drives a 60-second countdown through a main-thread Handler. The
 * confirm button validates the account name, phone, code and both password fields, hashes the new
 * password with MD5 and sends it with the stored CodeMessage_ID, which is still 0 if no code
 * request has succeeded. On success any saved login is cleared and the host activity finishes.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.MD5;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过手机号找回密码
 */
public class FindPwdByPhone extends BaseFragment{
	
	/**
	 * Root of the inflated layout; initView looks up every widget through it, so it must be set
	 * before initView runs.
	 */
	private View view;

	private EditText phone_num,code_edit,newpwd_edit,confirmpwd_edit,editTextUserName;
	/**
	 * Static, so it is shared by every instance of this fragment; each successful code request
	 * replaces it, and the handler cancels the current one when the count reaches 0.
	 */
	private static Timer timer;
	/***
	 * 重新获取验证码前的倒计时秒数
	 */
	private int seconds;
	private Button auth_code_btn,confirm_findbyphone_btn;
	/**
	 * Id returned by a successful code request and sent back with the typed code when the password
	 * is reset.
	 */
	private int CodeMessage_ID;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view=inflater.inflate(R.layout.findpwdbyphone, container,false);
		initView();
		initEnvent();
		// setPhoneNum fills views that initView has just looked up, so it must come after it.
		setPhoneNum();
		return view;
	}
	

	@Override
	public void initView() {
		phone_num=(EditText)view.findViewById(R.id.phonenum_edit);
		code_edit=(EditText)view.findViewById(R.id.code_edit);
		newpwd_edit=(EditText)view.findViewById(R.id.newpwd_edit);
		confirmpwd_edit=(EditText)view.findViewById(R.id.confirmpwd_edit);
		auth_code_btn=(Button)view.findViewById(R.id.auth_code_btn);
		confirm_findbyphone_btn=(Button)view.findViewById(R.id.confirm_findbyphone_btn);
		editTextUserName = (EditText)view.findViewById(R.id.editxt_userName);
	}

	@Override
	protected void initEnvent() {
		auth_code_btn.setOnClickListener(listener);
		confirm_findbyphone_btn.setOnClickListener(listener);
	}

	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			  // Read on every click for both buttons and trimmed, so surrounding spaces do not
			  // fail the phone pattern.
			  String phoneNum = phone_num.getText().toString().trim();
			  int sType=5;//忘记密码的关键字标识
			switch(v.getId()){
				case R.id.auth_code_btn:
					// An invalid number stops here with a toast, and no request is sent.
					if(!ValidateUtilImpl.matchPhone(phoneNum)){
						Util.showToast(getActivity(), getResources().getString(R.string.phone_num_notallow));
						return;
					 }else{
						 UserSendCodeMessage(phoneNum, sType);
					}
					break;
				case R.id.confirm_findbyphone_btn:
					//验证账户名称
					String gameUserName = editTextUserName.getText().toString().trim();
					// Checks run in the order account name, phone, code, new password,
					// confirmation; the first failure toasts and returns without sending.
					if(gameUserName.isEmpty()){
						Util.showToast(getActivity(), "请输入您的账户名称!");
						return;
					}
					if(!ValidateUtilImpl.matchPhone(phoneNum)){
						Util.showToast(getActivity(), getResources().getString(R.string.phone_num_notallow));
						return;
					}
					String codes=code_edit.getText().toString().trim();
					if(ValidateUtilImpl.isEmpty(codes)){
						Util.showToast(getActivity(), getResources().getString(R.string.phone_code_notNull));
						return;
					}
				    String npassword=newpwd_edit.getText().toString().trim();
				    // CheckPassword enforces the password rule on the trimmed new password; the
				    // confirmation only has to be non-empty and equal to it.
				    if(!ValidateUtilImpl.CheckPassword(npassword)){
				    	Util.showToast(getActivity(), getResources().getString(R.string.password_rule));
				    	return;
				    }
				    String cpassword=confirmpwd_edit.getText().toString();
				    if(ValidateUtilImpl.isEmpty(cpassword)){
				    	Util.showToast(getActivity(), getResources().getString(R.string.password_rule));
				    	return;
				    }else{
				    	if(!npassword.equals(cpassword)){
				    		Util.showToast(getActivity(), getResources().getString(R.string.tow_password_not_allow));
				    		return;
				    	}
				    }
				    
				    // The server receives the result of MD5.md5 on the new password rather than
				    // the typed text.
				    String pwd=MD5.md5(npassword);
				    UserModifyPasswordByMobile(gameUserName, phone_num.getText().toString().trim(), CodeMessage_ID, codes,pwd);
					break;
			}
			
		}
	};

	/***
	 * 发送短信验证码（找回密码）
	 * @param Mobile
	 * @param sType
	 */
	private void UserSendCodeMessage(String Mobile,int sType) {
		HttpUtils httpPost = new HttpUtils();
		String boxToken =PreferencesUtils.getString(getActivity(),"BoxToken");
		 // No loading dialog is shown here; on a network failure only a log line is written and
		 // the button stays enabled.
		 httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.SendCodeMessage(sType,Mobile,-1,boxToken), getActivity()),new RequestCallBack<String>() {
		
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtil.e(getResources().getString(R.string.netErr));
			}
	
			@Override
			public void onSuccess(ResponseInfo<String> resultObject) {
				try {
		            	String result = AESCode.decrypt(resultObject.result, "YOUR_AES_KEY", "YOUR_AES_IV");
		                JSONObject jsonObject = new JSONObject(result);
		                // 验证码只发到手机上，由服务器核对，这里只记录状态
		                LogUtil.i("用户信息获取结果" + jsonObject.optInt("Status"));
		                // On status 1 the button is disabled and the countdown starts; on any
		                // other status the server's Err_Msg is toasted and the button stays
		                // usable.
		                if (jsonObject.getInt("Status") == 1) {
		                	CodeMessage_ID = jsonObject.getInt("CodeMessage_ID");
		                	//计时器
		            		auth_code_btn.setEnabled(false);
		                    timer = new Timer();
							// Worked count: the task runs at once and then every 1000 ms, posting
							// 60, 59 and so on down to 1 as button text, then 0 after about 60
							// seconds, which the handler treats as the end.
							seconds = 60;
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Runs on the timer thread, so it only posts the number; the
									// post-decrement sends the current value and then lowers it.
									handler.sendEmptyMessage(seconds--);
								}
							}, 0, 1000);
		                }else{
		        			Util.showToast(getActivity(),jsonObject.getString("Err_Msg"));
		            	}
		            } catch (JSONException e) {
		            	e.printStackTrace();
		           }
			}
		});

	}
	
	/***
	 * 通过手机修改密码
	 * @param userName
	 * @param Mobile
	 * @param CodeMessage_ID
	 * @param code
	 * @param password
	 */
	 public void UserModifyPasswordByMobile(String userName,String Mobile, final int CodeMessage_ID,String code,String password) {
		 // Shown before the request and dismissed in onFailure and in onSuccess's finally, so it
		 // closes on every reply.
		 LoadingDialog.BulidDialog().showDialog(getActivity());
		 HttpUtils httpPost = new HttpUtils();
		 httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(JointParams.UserModifyPasswordByMobile(userName,Mobile,CodeMessage_ID,code,password), getActivity()), new RequestCallBack<String>() {
			
				@Override
				public void onFailure(HttpException error, String msg) {
					LoadingDialog.BulidDialog().dismiss();
					// getResources throws once the fragment is detached, so a failure arriving
					// after leaving the screen only dismisses the dialog.
					if (!isAdded()) {
						return;
					}
					LogUtil.e(getResources().getString(R.string.netErr));
				}
		
				@Override
				public void onSuccess(ResponseInfo<String> resultObject) {
					try {
			            	String result = AESCode.decrypt(resultObject.result, "YOUR_AES_KEY", "YOUR_AES_IV");
			                LogUtil.i("密码找回结果" + result);
			                JSONObject jsonObject = new JSONObject(result);
			                if (jsonObject.getInt("Status") == 1) {
			                	// A stored user id above 0 means a login is saved on this device;
			                	// its id, token and password entries are removed and the login
			                	// screen is opened.
			                	int loginUserId = PreferencesUtils.getInt(getActivity(), "User_ID");
			                	if (loginUserId > 0){          //说明本地有以前登录过的游戏账户
		                        	PreferencesUtils.removeSetting(getActivity(), "User_ID");
	            					PreferencesUtils.removeSetting(getActivity(), "BoxToken");
	            					PreferencesUtils.removeSetting(getActivity(), "PassWord");
	            					//跳到登录界面
	            					startActivity(new Intent(getActivity(),LoginActivity.class));
			                	}
			                	// Either way the host activity is finished, closing the whole
			                	// screen rather than only this fragment.
			                	Util.showToast(getActivity(),"密码找回成功，请重新登录！");
			                	getActivity().finish();
			                }else{
			        			// On failure the form and any running countdown are left as they
			        			// are, so the user can correct the input and retry.
			        			Util.showToast(getActivity(),"密码找回失败：原因"+jsonObject.getString("Err_Msg"));
			            	}
			            } catch (JSONException e) {
			            	e.printStackTrace();
			           }finally{
			        	   LoadingDialog.BulidDialog().dismiss();
			           }
				}
			});

	}
	
	@Override
	protected void onrefresh() {
		
	}

	/**
	 * Bound to the main looper so the timer's ticks update the button on the UI thread; msg.what
	 * carries the seconds left.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// 0 ends the countdown: the button is re-enabled and relabelled, seconds is restored
			// and the timer is cancelled so no further ticks arrive.
			if (msg.what == 0) {
				auth_code_btn.setEnabled(true);
				auth_code_btn.setText("重新获取");
				seconds = 60;
				timer.cancel();
			}else{
				auth_code_btn.setText(msg.what +"秒后再次获取");
			}
		}
		
	};
	
	/***
	 * 回显手机号码
	 */
	private void setPhoneNum(){
		// Looks up the fragment tagged PHONENUM through the fragment manager and reads its
		// phoneNum argument; a missing key leaves the field empty.
		String pNum = getFragmentManager().findFragmentByTag("PHONENUM").getArguments().getString("phoneNum");
		String userName = PreferencesUtils.getString(getActivity(), "UserName").trim();
		int userId = PreferencesUtils.getInt(getActivity(), "User_ID");
		if (pNum != null)
			phone_num.setText(pNum);
		// The account name is prefilled only when a login is saved, that is when the stored user
		// id is above 0.
		if (userId > 0 && userName != null) {
			editTextUserName.clearFocus();
			editTextUserName.setText(userName);
		}
		
	}
}
