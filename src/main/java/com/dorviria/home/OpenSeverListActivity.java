/*
 * Shows a paged list of game server openings that are fetched by POST, AES-decrypted, parsed from
 * JSON into GameServerInfo objects and kept in one shared list. onCreate loads page 1. Pulling
 * down resets pagenum to 1 and reloads with clearing, while pulling up advances pagenum and asks
 * for more only when the previous page looked full. The xUtils callback either builds a new
 * adapter or updates the existing one. Each pull posts a 1200 ms delayed job that starts the
 * request and then sends message 1, which ends the refresh animation without waiting for the
 * response.
 */
package com.dorviria.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.OpenSeverAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开服列表
 */
public class OpenSeverListActivity extends BaseActivity {
	private ImageView back;

	/**
	 * Holds every loaded row across pages and is appended to by each successful response. It is
	 * cleared only on pull-down, and the adapter receives this same list reference.
	 */
	private List<GameServerInfo> gameServerInfos;
	private OpenSeverAdapter adapter;

	private DisplayImageOptions options;

	private PullToRefreshListView pullToListView;
	private ListView actualListView;

	/**
	 * Set from the Total_Page field of every parsed response, even when Status is not 1, and
	 * compared with pagenum on pull-up.
	 */
	private int Total_Page;
	/**
	 * One-based page index passed to the request as Page_Index.
	 */
	public int pagenum = 1;
	/**
	 * Item count of the last response with status 1. A value of 10 is treated as a full page that
	 * may have a next one.
	 */
	public int loading_num;

	/**
	 * Created with the Looper of the thread running field initialisers, the main thread for an
	 * Activity. It serves both the delayed pull jobs and message 1.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				pullToListView.onRefreshComplete();
			}
		}

	};

	// ==============OnClickListener=============
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			default:
				break;
			}
		}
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The network request runs in the background. The loading dialog opened here is closed
		// when a response is parsed without a JSONException, or when the request fails.
		this.setContentView(R.layout.activity_open_sever_list);
		PushAgent.getInstance(OpenSeverListActivity.this).onAppStart();
		LoadingDialog.BulidDialog().showDialog(OpenSeverListActivity.this); // 加载框

		gameServerInfos = new ArrayList<GameServerInfo>();

		options = ImageDisplayImageOptions.getOptions(false); // 图片框架

		initViews();
		initEnvent();

		// Neither clear nor load-more is set, so a successful response creates the adapter and
		// attaches it to the list.
		GameServerList(pagenum, false, false); // 开服列表

		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(OpenSeverListActivity.this, refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {

						// Restarts from the first page. The true clear flag makes the callback
						// empty the list before adding the new rows, so stale pages are dropped.
						pagenum = 1;
						GameServerList(pagenum, true, false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(OpenSeverListActivity.this, refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum++;
						// Example: the last response returned 10 rows, Total_Page is 3 and pagenum
						// becomes 2, so page 2 is requested. If the last response had 7 rows, or
						// pagenum reaches 4, a no-more-data toast is shown instead.
						if (loading_num == 10 && pagenum <= Total_Page) {
							// 更多开服
							GameServerList(pagenum, false, true);
						} else {
							Util.showToast(OpenSeverListActivity.this, getResources().getString(R.string.data_not_more));
						}

						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initViews() {
		back = (ImageView) findViewById(R.id.back);

		((TextView) findViewById(R.id.title_name)).setText("开服列表");

		pullToListView = (PullToRefreshListView) findViewById(R.id.openServer_list_pull_refresh_list);
		// BOTH enables pull-down and pull-up, which both refresh callbacks depend on.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();

	}

	/**
	 * 初始化事件监听器
	 */
	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
	}

	/**
	 * 开服列表
	 */
	private void GameServerList(int Page_Index, final boolean isClean, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		// The POST body is built by HomeHttpBiz.Game from JointParams.OpenServerList with a fixed
		// first argument of 1 and the requested page index.
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game, HomeHttpBiz.Game(JointParams.OpenServerList(1, Page_Index), OpenSeverListActivity.this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure only the dialog is closed and an error is logged. The list
						// and pagenum are left unchanged.
						LoadingDialog.BulidDialog().dismiss();
						LogUtil.e(getResources().getString(R.string.netErr));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String decodeStr;
						try {
							// The response body is AES-decrypted with a fixed key and IV before it
							// is parsed as JSON.
							decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							LogUtil.d("开服列表:" + decodeStr);

							JSONObject jsonObject = new JSONObject(decodeStr);

							int status = jsonObject.getInt("Status");
							// A missing Status or Total_Page key throws JSONException here, so
							// nothing is parsed and the dialog is not dismissed.
							Total_Page = jsonObject.getInt("Total_Page");

							if (status == 1) {

								JSONArray array = jsonObject.getJSONArray("OpenServerList");

								loading_num = array.length(); // 返回数据长度

								// Clearing happens only after a response has parsed, so the old
								// rows stay visible until new data replaces them.
								if (isClean) {
									if (gameServerInfos != null) {
										gameServerInfos.clear();
									}
								}

								for (int i = 0; i < array.length(); i++) {

									JSONObject object = array.getJSONObject(i);

									GameServerInfo gameServerInfo = new GameServerInfo();

									gameServerInfo.setServerName(object.getString("Name"));
									gameServerInfo.setOpenTime(object.getString("OpenTime"));
									gameServerInfo.setGame_ID(object.getInt("Game_ID"));
									gameServerInfo.setGame_Name(object.getString("Game_Name"));
									gameServerInfo.setArrayClass_Name(object.getString("Class_Name"));
									gameServerInfo.setGame_FullIcon(object.getString("Game_Icon"));
									gameServerInfo.setStatusName(object.getString("StatusName"));

									gameServerInfos.add(gameServerInfo);
								}

								// The first load and pull-down install a fresh adapter. Load-more
								// relies on the adapter created by an earlier load and passes it
								// the grown list.
								if (!isLoadMore) {
									adapter = new OpenSeverAdapter(OpenSeverListActivity.this, options, gameServerInfos);
									actualListView.setAdapter(adapter);
								} else {
									adapter.setDataChande(gameServerInfos);
									adapter.notifyDataSetChanged();
								}

								// A new empty view is inflated on every successful response. It is
								// shown only when the adapter reports no rows.
								actualListView.setEmptyView(LayoutInflater.from(OpenSeverListActivity.this).inflate(R.layout.activity_empty, null));

							}

							// Reached for any Status value once parsing succeeds, so a non-1
							// status still closes the dialog.
							LoadingDialog.BulidDialog().dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onrefresh() {

	}

}
