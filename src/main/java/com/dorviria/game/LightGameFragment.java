/*
 * Lists light games page by page in a pull-to-refresh list; each page is a POST whose encrypted
 * reply is decrypted into LightInfo items shared with the adapter. onCreateView shows a loading
 * dialog, requests page 1 and arms a 6-second timer; the first of the reply and the timer
 * dismisses the dialog, and only the timer also shows the no-network background. Pulling down
 * reloads page 1, pulling up appends the next page, and tapping the background retries.
 */
package com.dorviria.game;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.LightGameAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.LightInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轻游戏: the light (H5) games page by page; a game opens in LightGameActivity. If nothing arrives
 * within 6 seconds, a tap-to-retry no-network background is shown.
 */
public class LightGameFragment extends BaseFragment {
	private View view;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private LinearLayout light_nonet_layout;
	private LightGameAdapter adapter;
	private List<LightInfo> lightInfos;
	private DisplayImageOptions options;
	/**
	 * pagenum is the 1-based page last asked for; loading_num is the item count and Total_Page the
	 * page count from the last decoded reply, and both gate pull-up loads.
	 */
	private int pagenum = 1, loading_num, Total_Page;
	private Timer timer = null;
	/**
	 * True once the loading dialog was dismissed, by the timer or by a reply, so the other one
	 * skips it; onrefresh sets it back to false.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null;

	/** Message 0 shows the no-network background; message 1 ends the pull-to-refresh animation. */
	private Handler handler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				bitMap = ReadBitmap.readBitMap(getActivity(), R.mipmap.nonet);
				light_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
				pullToListView.onRefreshComplete();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.lightgame_layout, container, false);
		options = ImageDisplayImageOptions.getOptions(true);
		LoadingDialog.BulidDialog().showDialog(getActivity());
		initView();
		initEnvent();
		LightGameList(pagenum, false, false);
		if (timer == null) {
			timer = new Timer();
		}
		// The task runs on the Timer's own thread, so the background change is sent to the handler
		// as message 0 instead of touching views here.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
		return view;
	}

	@Override
	protected void initView() {
		lightInfos = new ArrayList<LightInfo>();
		light_nonet_layout = (LinearLayout) view.findViewById(R.id.light_nonet_layout);
		pullToListView = (PullToRefreshListView) view.findViewById(R.id.game_lightPull_refresh_list);
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
	}

	@Override
	protected void initEnvent() {
		light_nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				// The request goes out after 1.2 s, and message 1 ends the animation straight
				// after sending, not when the reply lands.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum = 1;
						LightGameList(pagenum, true, false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// More is asked for only after a full page of 10 and within Total_Page.
						pagenum++;
						// Example: Total_Page 3 and 10 items from page 2 make pagenum 3 and fetch
						// page 3; 7 items from page 3 then make the next pull set pagenum to 4 and
						// show the no-more toast.
						if (loading_num == 10 && pagenum <= Total_Page) {
							LightGameList(pagenum, false, true);
						} else {
							Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
	}

	/** 轻游戏列表 */
	private void LightGameList(int Page_Index, final boolean isClean, final boolean isLoadMore) {
		// isClean empties lightInfos before adding the page, isLoadMore keeps the current adapter
		// and only notifies it, and with neither a new adapter is set on the list.
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
				HomeHttpBiz.Game(JointParams.LightGameList(Page_Index), getActivity()),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// A decrypt or JSON failure jumps to the catch, which skips the later
							// steps, including hiding the no-network layout, while the finally
							// still dismisses the dialog.
							String json = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							JSONObject jsonObject = new JSONObject(json);
							// Read before the Status check, so the page count is updated even when
							// Status is not 1.
							Total_Page = jsonObject.getInt("Total_Page");
							if (jsonObject.getInt("Status") == 1) {
								JSONArray jsonArray = jsonObject.getJSONArray("LightGameList");
								// A page shorter than 10 tells the pull-up check that no more
								// pages follow.
								loading_num = jsonArray.length();
								if (isClean) {
									lightInfos.clear();
								}
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject gameObject = jsonArray.getJSONObject(i);
									LightInfo lightInfo = new LightInfo();
									lightInfo.setName(gameObject.getString("Name"));
									lightInfo.setIcon(gameObject.getString("Icon"));
									lightInfo.setContent(gameObject.getString("NavInfo"));
									lightInfo.setGameUrl(gameObject.getString("GameUrl"));
									lightInfos.add(lightInfo);
								}
								if (isLoadMore) {
									adapter.setDataChange(lightInfos);
									adapter.notifyDataSetChanged();
								} else {
									adapter = new LightGameAdapter(getActivity(), lightInfos, options);
									actualListView.setDividerHeight(0);
									actualListView.setAdapter(adapter);
								}
								actualListView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty, null));
							}
							light_nonet_layout.setVisibility(View.GONE);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Failure is only logged: the list stays as it was and the dialog is left
						// open.
						LogUtil.e(getResources().getString(R.string.netErr));
					}
				});
	}

	@Override
	protected void onrefresh() {
		// Retry path: shows the dialog again and clears isclose so the reply's finally can dismiss
		// it, then reloads page 1 in place of the current items.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose = false;
		pagenum = 1;
		LightGameList(pagenum, true, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			// Cancelling keeps a 6-second task that has not yet run from firing after the fragment
			// is destroyed.
			timer.cancel();
			timer = null;
		}
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
	}
}
