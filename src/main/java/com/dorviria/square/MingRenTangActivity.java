/*
 * Shows a paged, pull-to-refresh list of article entries fetched by POST from HttpManager.Article,
 * decrypted with AESCode and parsed into ActionInfo items. onCreate shows a loading dialog,
 * requests page 1 and arms a 6-second Timer. Whichever of the success callback and the timer runs
 * first closes the dialog and sets isclose, and only the timer shows the no-network background,
 * through the handler. Pull-down reloads page 1 and replaces the list, pull-up requests the next
 * page and appends it, and a tap on the no-network layout retries through onrefresh.
 */
package com.dorviria.square;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.SwipeDismissAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.ActionAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.ActionInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 名人堂
 */
public class MingRenTangActivity extends BaseActivity implements  OnDismissCallback{
	
	/**
	 * Covers the list when loading fails; handler message 0 gives it its background, and it is
	 * hidden after any parsed response.
	 */
	private LinearLayout mingrentang_nonet_layout;
	private PullToRefreshListView pullToListView;
	private ImageView back;
	/**
	 * Backing list handed to actionAdapter on every load; cleared on refresh and grown on
	 * load-more.
	 */
	private List<ActionInfo> actionInfos;
	private ActionAdapter actionAdapter;
	private ListView actualListView;
	
	//当前加载页数
	private int pagenum = 1; 
	private Timer timer = new Timer();
	/**
	 * Set once the loading dialog has been dismissed by the watchdog or by a successful response;
	 * read and written on both the Timer thread and the main thread.
	 */
	private boolean isclose = false;
	/**
	 * Kept so onDestroy can recycle it.
	 */
	private Bitmap bitMap = null;
	//分页查询时每页个数
	private int loading_num;
	//总页数
	private int Total_Page;
	
	/**
	 * Bound to the looper of the thread creating the activity, so TimerTask code reaches views
	 * through it: what 0 paints the no-network background, what 1 ends the pull-to-refresh
	 * animation.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				bitMap = ReadBitmap.readBitMap(MingRenTangActivity.this, R.mipmap.nonet);
				mingrentang_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}else if (msg.what==1) {
				pullToListView.onRefreshComplete();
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ming_ren_tang);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		// Initial load: page 1, no clearing, and a new adapter is built because isLoadMore is
		// false.
		ArticImageList(pagenum, false,false);
		//照片墙下拉刷新上拉加载
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MingRenTangActivity.this, refreshView);
				
				// The request starts after 1200 ms and message 1 is sent right after starting it,
				// so the refresh header closes without waiting for the response.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum = 1;
						ArticImageList(pagenum, true,false);
						handler.sendEmptyMessage(1);
					}
				}, 1200);
				
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MingRenTangActivity.this, refreshView);
				
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						pagenum++;
						// Ten items mean the last page was full; a shorter page or passing
						// Total_Page means no more data. Example: Total_Page 3 and pagenum 3
						// becomes 4, fails the test and shows the toast, and pagenum stays at 4.
						if (loading_num==10&&pagenum<=Total_Page) { //未加载完全不更新
							ArticImageList(pagenum, false,true);
						} else {
							Util.showToast(MingRenTangActivity.this,getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
		
		// One-shot watchdog; if no successful response has set isclose within 6 seconds it closes
		// the dialog and asks the handler for the no-network background, since TimerTask runs off
		// the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				/* 如果数据仍未返回 则关闭对话框并显示无网络背景  */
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
		actionInfos = new ArrayList<ActionInfo>();
		back = (ImageView) findViewById(R.id.back);
		TextView tv = (TextView) findViewById(R.id.title_name);
		tv.setText("名人堂");
		mingrentang_nonet_layout = (LinearLayout) findViewById(R.id.all_mingrentang_nonet_layout);
		//下拉刷新 上拉加载
		pullToListView = (PullToRefreshListView) findViewById(R.id.mingrentang_pull_refresh_list);
		// BOTH enables the pull-down and pull-up callbacks registered in onCreate.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
	}
	
	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		mingrentang_nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
	}

	/**
	 * 获得照片墙列表
	 */
	private void ArticImageList(int Page_Index,final boolean isClean,final boolean isLoadMore) {
		HttpUtils httpUtils=new HttpUtils();
		// Only Page_Index varies between calls; the other arguments to HomeHttpBiz.ArticleList are
		// fixed.
		httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.Article,HomeHttpBiz.ArticleList(5, 2,Page_Index,this) ,new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					String decodeStr=AESCode.decrypt(response.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					JSONObject jsonObject=new JSONObject(decodeStr);
					int Status=jsonObject.getInt("Status");
					// Total_Page is read before Status is checked, so it updates even when Status
					// is not 1; a missing key throws JSONException and skips the rest of the
					// block.
					Total_Page = jsonObject.getInt("Total_Page");
					if (Status==1) {
						JSONArray jsonArray=jsonObject.getJSONArray("ArticleList");
						//本次加载的数量
						loading_num=jsonArray.length();
						// Clearing waits until Status is 1 and ArticleList is present, so a
						// rejected refresh keeps the old items.
						if (isClean) {
							if (actionInfos != null) {
								actionInfos.clear();
							}
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							ActionInfo actionInfo = new ActionInfo();
							actionInfo.setID(jsonArray.getJSONObject(i).getInt("ID"));
							actionInfo.setBigPic(jsonArray.getJSONObject(i).getString("BigPic"));
							actionInfo.setTitle(jsonArray.getJSONObject(i).getString("Title"));
							actionInfo.setTime(jsonArray.getJSONObject(i).getString("AddDateTime"));
							actionInfos.add(actionInfo);
						}
						// First load and refresh build a new ActionAdapter wrapped for
						// swipe-dismiss and bottom-in animation, and setAbsListView gives the
						// animation adapter its list; load-more only passes the grown list to the
						// existing adapter.
						if (!isLoadMore) {
							actionAdapter = new ActionAdapter(actionInfos, MingRenTangActivity.this);
							actualListView.setDividerHeight(0);
							SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(new SwipeDismissAdapter(actionAdapter, MingRenTangActivity.this));
							swingBottomInAnimationAdapter.setAbsListView(actualListView);
							actualListView.setAdapter(swingBottomInAnimationAdapter);
						}else {
							actionAdapter.setDataChange(actionInfos);
							actionAdapter.notifyDataSetChanged();
						}
						// Set on every Status 1 response, so an empty ArticleList shows
						// activity_empty.
						actualListView.setEmptyView(LayoutInflater.from(MingRenTangActivity.this).inflate(R.layout.activity_empty, null));
					}  
					// Reached for any parsed response, even one whose Status is not 1.
					mingrentang_nonet_layout.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// Dismisses only if the watchdog has not; setting isclose also stops the
					// watchdog from showing the no-network background later.
					if (!isclose) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// isclose stays false here, so a watchdog that has not yet fired will still show
				// the no-network background.
				LoadingDialog.BulidDialog().dismiss();
				LogUtil.e(getResources().getString(R.string.netErr));
			}
		});
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
	}
	
	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		ArticImageList(pagenum, true,false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps a pending watchdog from posting to the handler after destruction.
		if (timer != null) {
			timer.cancel();
		}
		//释放图片内存
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
		    bitMap = null;
		    System.gc();
		}
	}
}
