/*
 * Shows the app's version and an introduction fetched from the server, with a no-network view as a
 * fallback. onCreate shows the loading dialog, sends the request and starts a six-second timer.
 * Whichever of the response or the timer comes first dismisses the dialog and sets isclose, so the
 * other one leaves it alone. If the timer wins, the handler hides the scroll view and paints the
 * no-network layout, and tapping that layout calls onrefresh to try again.
 */
package com.dorviria.usercenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于我们：当前版本和服务器上的介绍
 */
public class AboutActivity extends BaseActivity {
	private ImageView back;
	private ScrollView about_scroll;
	private LinearLayout about_nonet_layout;
	private TextView about_content;
	/**
	 * Set once the loading dialog has been dismissed, by the timer or by the response; onrefresh
	 * clears it for the next request.
	 */
	private boolean isclose = false;
	/**
	 * Kept so onDestroy can recycle the no-network image.
	 */
	private Bitmap bitMap = null;
	/**
	 * Bound to the main looper so the timer thread can reach the views through message 0.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				about_scroll.setVisibility(View.GONE);
				bitMap = ReadBitmap.readBitMap(AboutActivity.this, R.mipmap.nonet);
				about_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		OtherAboutus();
		// 6秒后还没有返回数据，则显示无网络页面
		new Timer().schedule(new TimerTask() {
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("关于我们");
		back = (ImageView) findViewById(R.id.back);
		about_scroll = (ScrollView) findViewById(R.id.about_scroll);
		about_nonet_layout = (LinearLayout) findViewById(R.id.about_nonet_layout);
		about_content = (TextView) findViewById(R.id.about_content);
		((TextView) findViewById(R.id.now_version)).setText(getResources().getString(R.string.now_version)
				+ Constants.getAppVersionName(this));
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(clickListener);
		about_nonet_layout.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.about_nonet_layout:// 点击刷新
				onrefresh();
				break;
			}
		}
	};

	/**
	 * 获取关于我们的介绍
	 */
	private void OtherAboutus() {
		new HttpUtils().send(HttpRequest.HttpMethod.POST, HttpManager.OtherInfo,
				UserCenterHttpBiz.User(UserCenterHttpBiz.OtherAboutus("Aboutus"), this),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								about_content.setText(jsonObject.getString("Info"));
							}
							// These lines run whatever Status is; only a JSONException skips them
							// and leaves the current view as it is.
							about_nonet_layout.setVisibility(View.GONE);
							about_scroll.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Dismisses only if the timer has not already done so.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Only logs; for the request sent from onCreate, the six-second timer then
						// dismisses the dialog and shows the no-network view.
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		// Clearing isclose lets the new response dismiss the dialog just shown; no new timer is
		// started here.
		isclose = false;
		OtherAboutus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the no-network bitmap if the timer ever loaded it.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
	}
}
