/*
 * Lets the user choose a security question and bind an answer to it. onCreate requests the
 * question list, and the reply fills list (names) and ids (server IDs) in the same order, then
 * shows the first name. Tapping the question opens a popup list that records the chosen index in
 * clickPsition. The confirm button sends the ID at that index with the typed answer through
 * UserBindSecret, which closes the screen on success.
 */
package com.dorviria.usercenter;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.ListViewAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定问题
 */
public class BindQuesitionActivity extends BaseActivity {
	private TextView quesition;
	private EditText biindanswer_edit;
	private Button confirm_alert_btn;
	private ImageView back;
	/**
	 * Question names, index-aligned with ids; both stay null until the list request succeeds.
	 */
	private ArrayList<String> list;
	private ArrayList<Integer> ids;
	private PopupWindow pw;
	/**
	 * Index into list and ids; it starts at 0 to match the first question shown after loading.
	 */
	private int clickPsition = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_quesition);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
		// Called after the views are bound, because its callback writes into the question text
		// view.
		UserQuestionList();// 获取密保问题库列表
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void initViews() {
		((TextView) findViewById(R.id.title_name)).setText("密保");
		back = (ImageView) findViewById(R.id.back);
		quesition = (TextView) findViewById(R.id.bindquesition_text);
		biindanswer_edit = (EditText) findViewById(R.id.biindanswer_edit);
		confirm_alert_btn = (Button) findViewById(R.id.confirm_alert_btn);
	}

	protected void onrefresh() {
	}

	protected void initEnvent() {
		quesition.setOnClickListener(listener);
		confirm_alert_btn.setOnClickListener(listener);
		back.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bindquesition_text:
				showPopUp(quesition);
				break;
			case R.id.confirm_alert_btn:
				// The answer is not trimmed; only an empty answer is rejected.
				String answer = biindanswer_edit.getText().toString();
				if (ValidateUtilImpl.isEmpty(answer)) {
					Util.showToast(BindQuesitionActivity.this, getResources()
							.getString(R.string.bindQuession_not_null));
				} else
					UserBindSecret(ids != null ? ids.get(clickPsition) : clickPsition + 1, answer);
				break;
			case R.id.back:
				finish();
				break;
			}
		}
	};

	/**
	 * Builds a new popup on each tap, with a ListView over the current list and a fixed height of
	 * 350 px.
	 */
	private void showPopUp(View v) {
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		ListView listView = new ListView(this);
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(listView);
		listView.setAdapter(new ListViewAdapter(this, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The text is set on every pick, but clickPsition only changes when a different
				// row is chosen.
				quesition.setText(list.get(position));
				if (clickPsition != position) {
					clickPsition = position;
				}
				pw.dismiss();
			}
		});
		pw = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, 350);
		// A background drawable together with setOutsideTouchable lets a touch outside the popup
		// dismiss it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setFocusable(true);
		pw.setOutsideTouchable(true);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		// Drops the list just below the question text.
		pw.showAsDropDown(quesition);
	}

	/** 绑定问题接口 */
	public void UserBindSecret(int Question_ID, String Answer) {
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(this, "BoxToken");
		int userid = PreferencesUtils.getInt(this, "User_ID");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz
				.User(UserCenterHttpBiz.BindSecret(userid, Question_ID, Answer,
						boxToken), this), new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					// The reply is decrypted the same way as the question-list reply before being
					// parsed as JSON.
					String decodeStr = AESCode.decrypt(responseInfo.result,
							"AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					LogUtil.d("绑定问题结果：" + decodeStr);
					JSONObject jsonObject = new JSONObject(decodeStr);
					// Status 1 shows a toast and closes the screen; any other status shows Err_Msg
					// after a fixed prefix.
					if (jsonObject.getInt("Status") == 1) {
						Util.showToast(BindQuesitionActivity.this, "绑定问题成功");
						finish();
					} else {
						Util.showToast(BindQuesitionActivity.this,
								"绑定问题失败：原因" + jsonObject.getString("Err_Msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** 获取密保问题库列表 */
	public void UserQuestionList() {
		HttpUtils httpPost = new HttpUtils();
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserQuestionList(),
						this), new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr = AESCode.decrypt(responseInfo.result,
									"AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							System.out.println("密保问题库列表结果" + decodeStr);
							JSONObject jsonObject = new JSONObject(decodeStr);
							if (jsonObject.getInt("Status") == 1) {
								JSONArray jsonArray = jsonObject
										.getJSONArray("QuestionList");
								// Both lists are replaced on each successful reply, so a repeated
								// call does not append duplicates.
								list = new ArrayList<String>();
								ids = new ArrayList<Integer>();
								for (int i = 0; i < jsonArray.length(); i++) {
									String Quename = jsonArray
											.getJSONObject(i).getString("Name");
									// The ID and the name are added in the same iteration, which
									// keeps ids[i] paired with list[i].
									ids.add(jsonArray.getJSONObject(i).getInt("ID"));
									list.add(Quename);
								}
								// Shows the first question, matching clickPsition's starting value
								// of 0.
								quesition.setText(list.get(0));
							} else {
								Util.showToast(BindQuesitionActivity.this,
										"密保问题库列表获取失败：原因"
												+ jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
