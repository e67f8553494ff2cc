/*
 * Lets the user pick one of two sex options and saves the choice by POST. On Status 1 it returns
 * result code 2 with the chosen label and finishes. A radio-group listener keeps sextype (1 or 2)
 * and the label in step with the checked button. Clicks on the two layouts check the matching
 * button, and confirm sends sextype as a string. It also reports resume and pause to Umeng
 * analytics and recycles its background bitmap in onDestroy.
 */
package com.dorviria.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class AlterSexActivity extends Activity{

	private RadioGroup radioGroup;
	private RadioButton male,female;
	private LinearLayout man_layout,woman_layout;
	private Button sex_concle_btn,sex_confirm_btn;
	/**
	 * These defaults match the male option, so confirming without touching the group sends 1.
	 */
	private String sex="纯爷们";
	private int sextype=1;
	/**
	 * Background for comment_layout. It must be loaded before initViews, which applies it.
	 */
	private Bitmap bitmap=null;
	
	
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alter_sex);
		// Registers the app start with the Umeng push agent.
		PushAgent.getInstance(this).onAppStart();
	
		bitmap=ReadBitmap.readBitMap(AlterSexActivity.this,R.mipmap.comment_bg);
		initViews();
		initEnvent();
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(male.getId()==checkedId){
					sextype=1;
					sex="纯爷们";
				}else{
					sextype=2;
					sex="萌妹子";
				}
			}
		});
	}
	
	private void initViews(){
		radioGroup=(RadioGroup) findViewById(R.id.sex);
		male=(RadioButton) findViewById(R.id.male);
		female=(RadioButton) findViewById(R.id.female);
		man_layout=(LinearLayout) findViewById(R.id.man_layout);
		woman_layout=(LinearLayout) findViewById(R.id.woman_layout);
		sex_concle_btn=(Button) findViewById(R.id.sex_cancle_btn);
		sex_confirm_btn=(Button) findViewById(R.id.sex_confirm_btn);
		 findViewById(R.id.comment_layout).setBackgroundDrawable(new BitmapDrawable(bitmap));
	}
	
	private void initEnvent(){
		
		// One shared listener dispatches on the clicked view's ID.
		man_layout.setOnClickListener(listener);
		woman_layout.setOnClickListener(listener);
		sex_concle_btn.setOnClickListener(listener);
		sex_confirm_btn.setOnClickListener(listener);
	}
	
	//------------监听的接口
	
	private View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.man_layout:	
				// Checking the button fires the checked-change listener, which updates sextype and
				// sex.
				male.setChecked(true);			
				break;
			case R.id.woman_layout:
				female.setChecked(true);
				break;
			case R.id.sex_cancle_btn:		
				// Finishes without setting a result, so the caller receives RESULT_CANCELED.
				finish();
				break;
			case R.id.sex_confirm_btn:	
				// The request is asynchronous. The result code 2 and the label are set, and the
				// activity finishes, only when the callback gets Status 1.
				UserModifyDetail(String.valueOf(sextype));
				break;

			default:
				break;
			}
		}
	};
	
	
	
	/**
	 * 修改个人信息
	 */
	private void UserModifyDetail(String uValue){
		HttpUtils httpPost=new HttpUtils();
	    String boxToken=PreferencesUtils.getString(AlterSexActivity.this, "BoxToken");
	    int userid=PreferencesUtils.getInt(AlterSexActivity.this, "User_ID");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(JointParams.ModifyDetail(userid, "Sex", uValue,boxToken), this),
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
				String decodeStr=	AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
					System.out.println("性别设置结果"+decodeStr);
					JSONObject jsonObject=new JSONObject(decodeStr);
					int status=jsonObject.getInt("Status");
					if(status==1){
						Util.showToast(AlterSexActivity.this, "性别设置成功");
						Intent intent=new Intent(AlterSexActivity.this,UserInfoActivity.class);
						intent.putExtra("sex", sex);
						AlterSexActivity.this.setResult(2, intent);
						finish();
					}else{
						// For any status other than 1, a toast shows the server's Err_Msg and the
						// activity stays open.
						Util.showToast(AlterSexActivity.this, "性别设置失败：原因"+jsonObject.getString("Err_Msg"));
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			// A network failure is ignored. No toast is shown, and the activity stays open.
			@Override
			public void onFailure(HttpException error, String msg) {
				
				
			}
		});	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycling frees the background bitmap's pixels, and the field is then cleared.
		if(!bitmap.isRecycled()){
			bitmap.recycle();
			bitmap=null;
			System.gc();
		}
	}
	
	
}
