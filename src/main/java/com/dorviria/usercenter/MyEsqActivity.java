/*
 * A customer-service screen that fetches the service phone, QQ, WeChat and email from the server
 * and shows them, with a loading dialog and a 6-second timeout. The isclose flag is shared between
 * the timer and the request callback so that whichever finishes first dismisses the dialog. When
 * the timeout wins, the timer's thread posts message 0 to the handler, which hides the contact
 * details and shows a no-network image. Tapping that image calls onrefresh, which shows the dialog
 * again and repeats the request, but no new timer is scheduled.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.MyAlertDialog;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的客服
 */
public class MyEsqActivity extends BaseActivity

{
	private ImageView back;
	private RelativeLayout call_phone;
	private LinearLayout esq_nonet_layout;
	private LinearLayout user_down_linearLayout;
	private TextView esq_phone_text;
	private TextView esq_qq_text;
	private TextView chat_esq_text;
	private TextView esq_email_text;
	/**
	 * Scheduled only once, in onCreate.
	 */
	private Timer timer = new Timer();
	/**
	 * Becomes true once the loading dialog has been closed by the timeout or by a successful
	 * reply.
	 */
	private boolean isclose = false;
	/**
	 * Holds the decoded no-network image so onDestroy can recycle it.
	 */
	private Bitmap  bitMap = null;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and may touch views.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			// Message 0 is the timeout signal: the contact block is hidden and the no-network
			// image becomes the background.
			if (msg.what == 0) {
				user_down_linearLayout.setVisibility(View.GONE);
				bitMap = ReadBitmap.readBitMap(MyEsqActivity.this, R.mipmap.nonet);
				esq_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}

		};
	};
	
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
	protected void onCreate(Bundle savedInstanceState)

	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_esq);
		LoadingDialog.BulidDialog().showDialog(MyEsqActivity.this);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		// The contact block stays hidden until a reply arrives.
		user_down_linearLayout.setVisibility(View.GONE);
		initEnvent();
		OtherMyService();
		// The task runs on the timer's own thread after 6000 ms, so view changes go through the
		// handler rather than being made here.
		timer.schedule(new TimerTask() {
			public void run() {
				// 如果在6秒后还没有返回数据,则提示
				if (isclose == false) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
	}

	@Override
	protected void onrefresh() {
		// Resets the flag so the next reply may close the dialog again; no timeout applies to this
		// retry.
		LoadingDialog.BulidDialog().showDialog(MyEsqActivity.this);
		isclose = false;
		OtherMyService();
	}

	@Override
	protected void initViews()

	{
		TextView title = (TextView) findViewById(R.id.title_name);
		title.setText("我的客服");
		esq_phone_text = (TextView) findViewById(R.id.esq_phone_text);
		esq_qq_text = (TextView) findViewById(R.id.esq_qq_text);
		chat_esq_text = (TextView) findViewById(R.id.chat_esq_text);
		esq_email_text = (TextView) findViewById(R.id.esq_email_text);
		back = (ImageView) findViewById(R.id.back);
		call_phone = (RelativeLayout) findViewById(R.id.call_phone);// 打电话
		esq_nonet_layout = (LinearLayout) findViewById(R.id.esq_nonet_layout);
		user_down_linearLayout = (LinearLayout) findViewById(R.id.user_down_linearLayout);
	}

	@Override
	protected void initEnvent()

	{
		back.setOnClickListener(clickListener);
		call_phone.setOnClickListener(clickListener);
		esq_nonet_layout.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				finish();
				break;			
				// 电话
			case R.id.call_phone:
				final MyAlertDialog dialog = new MyAlertDialog(MyEsqActivity.this);
				dialog.setTitle("提示");
				dialog.setMessage("点击确定拨打客服电话");
				dialog.setNegativeButton("取消", new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				dialog.setPositiveButton("确定", new View.OnClickListener() {
					public void onClick(View view) {
						// 需要访问系统权限 Manifest.permission

						try {

							// ACTION_CALL dials the number currently shown; without call
							// permission the SecurityException is caught and printed, and the
							// dialog closes either way.
							Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + esq_phone_text.getText().toString()));
							startActivity(intent);
						}catch(SecurityException e) 
						{
							e.printStackTrace();
						}

						dialog.dismiss();
					}
				});
				break;
			case R.id.esq_nonet_layout:
				onrefresh();
				break;
			}
		}
	};

	private void OtherMyService() {
		HttpUtils httpGet = new HttpUtils();
		// Despite the name, a POST request that asks the service-info endpoint for the "MyService"
		// entry.
		httpGet.send(HttpRequest.HttpMethod.POST, HttpManager.OtherInfo, UserCenterHttpBiz.User(UserCenterHttpBiz.OtherAboutus("MyService"), MyEsqActivity.this), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
					JSONObject jsonObject = new JSONObject(decodeStr);
					int Status = jsonObject.getInt("Status");
					// With any other status the fields keep their previous text.
					if (Status == 1) {
						esq_phone_text.setText(jsonObject.getString("Mobile"));
						esq_qq_text.setText(jsonObject.getString("QQ"));
						chat_esq_text.setText(jsonObject.getString("WeChatNo"));
						esq_email_text.setText(jsonObject.getString("Email"));
					}
					// The contact block is shown for every reply that parses, whatever its status.
					esq_nonet_layout.setVisibility(View.GONE);
					user_down_linearLayout.setVisibility(View.VISIBLE);
					if (isclose == false) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}

				catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure closes the dialog but leaves isclose false, so if the 6 seconds have
				// not yet passed the timer still shows the no-network image.
				LoadingDialog.BulidDialog().dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		//销毁图片
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
			System.gc();
		}
		
	}

}
