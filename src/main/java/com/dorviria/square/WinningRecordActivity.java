/*
 * Shows a paged, pull-to-refresh list of WinningInfo rows (Remark and AddDateTime) for the user
 * whose User_ID and BoxToken are stored in preferences, fetched by POST from HttpManager.User and
 * decrypted with AESCode. onCreate shows a loading dialog, loads page 1 and arms a 6-second Timer.
 * The first of the success callback and the timer to run closes the dialog through the isclose
 * flag, and only the timer shows the no-network background. Pull-down reloads page 1, pull-up
 * appends the next page, and a tap on the no-network layout retries through onrefresh.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.WinningAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.WinningInfo;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获奖记录
 */
public class WinningRecordActivity extends BaseActivity {
	
	private PullToRefreshListView pullToListView;
	/**
	 * Backing list handed to winningAdapter on every load; cleared on refresh and grown on
	 * load-more.
	 */
	private List<WinningInfo> winningInfos;
	private WinningAdapter winningAdapter;
	/**
	 * Page last requested; reset to 1 on pull-down and incremented on every pull-up, even when no
	 * request follows.
	 */
	private int pageNum = 1;
	
	
	private ListView actualListView;
	private ImageView back;
	
	/* 无网络处理 */
	private LinearLayout draw_nonet_layout;
	private Timer timer = new Timer();
	/**
	 * Set once the loading dialog is dismissed by the watchdog or a successful response; shared
	 * between the Timer thread and the main thread.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null ;
	
	//分页查询时每页个数
	private int loading_num;
	//总页数
	private int Total_Page;
	
	/**
	 * what 0 ends the pull-to-refresh animation; what 1 loads the bitmap kept for onDestroy and
	 * paints the no-network background.
	 */
	private Handler handler=new Handler(Looper.myLooper()){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==0) {
				pullToListView.onRefreshComplete();
			}else if (msg.what==1) {
				bitMap = ReadBitmap.readBitMap(WinningRecordActivity.this, R.mipmap.nonet);
				draw_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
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
		setContentView(R.layout.activity_winning_record);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		// Initial load of page 1 without clearing; a new adapter is built because isLoadMore is
		// false.
		LogUseDrawList(pageNum,false,false);
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(WinningRecordActivity.this, refreshView);
				// The request starts after 1200 ms and message 0 follows at once, so the refresh
				// header closes before the response arrives.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageNum = 1;
						LogUseDrawList(pageNum,true,false);
						handler.sendEmptyMessage(0);
					}
				}, 1200);
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(WinningRecordActivity.this, refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pageNum++;
						// Ten items mean the last page was full. Example: Total_Page 2 and pageNum
						// 2 becomes 3, fails the test and shows the toast, leaving pageNum at 3.
						if (loading_num==10&&pageNum<=Total_Page) { //未加载完全不更新
							LogUseDrawList(pageNum,false,true);
						}else {
							Toast.makeText(WinningRecordActivity.this, getResources().getString(R.string.data_not_more), Toast.LENGTH_SHORT).show();
						}
						
						handler.sendEmptyMessage(0);
					}
				}, 1200);
			}
		});
		
		// One-shot watchdog: without a successful response within 6 seconds it closes the dialog
		// and asks the handler, on the main thread, for the no-network background.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				/* 如果数据仍未返回 则关闭对话框并显示无网络背景  */
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(1);
				}
			}
		}, 6000);
	}
	@Override
	protected void initViews() {
		winningInfos = new ArrayList<WinningInfo>();
		//标题
		TextView tvTitle = (TextView) findViewById(R.id.title_name);
		tvTitle.setText("获奖记录");
		back = (ImageView) findViewById(R.id.back);
		/** 下拉刷新 上拉加载更多  **/
		pullToListView = (PullToRefreshListView) findViewById(R.id.winning_pull_refresh_list);
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		// Set once here, not on every load.
		actualListView.setDividerHeight(0);
		/* 无网络 背景 */
		draw_nonet_layout = (LinearLayout) findViewById(R.id.draw_nonet_layout);
	}
		
	/**
	 * One listener serves both the back button and the no-network layout, dispatching on view id.
	 */
	private View.OnClickListener clickListener= new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.draw_nonet_layout:
					onrefresh();
						break;	
				
				case R.id.back:
					finish();
					break;			
				
				
				default:
					break;
				}
		}
	};
	@Override
	protected void initEnvent() {
		back.setOnClickListener(clickListener);
		/* 无网络 */
		draw_nonet_layout.setOnClickListener(clickListener);
		
	}
	
	/***
	 * P:使用抽奖列表
	 */
	private void LogUseDrawList(int Page_Index,final boolean isClean,final boolean isLoadMore) 
	{
		// Read on every call, so a stored user change applies to the next load.
		int User_ID=PreferencesUtils.getInt(this, "User_ID");
		String BoxToken=PreferencesUtils.getString(this, "BoxToken");
		
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.User,
		    UserCenterHttpBiz.User(UserCenterHttpBiz.UserDrawNum(1, User_ID, BoxToken,Page_Index),this),new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException error, String msg) {
				// isclose stays false, so a watchdog that has not yet fired still shows the
				// no-network background.
				LoadingDialog.BulidDialog().dismiss();
				System.out.println("回复详情"+ msg);
			}
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try{
					String responseline=AESCode.decrypt(response.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					LogUtil.d("回复详情"+ responseline);
					JSONObject jsonMain=new JSONObject(responseline);
					int Status=jsonMain.getInt("Status");
					// Updated before Status is checked, so it changes even when Status is not 1; a
					// missing key throws JSONException and skips the rest of the block.
					Total_Page=jsonMain.getInt("Total_Page");
					if (Status==1) {
						JSONArray jsonInfoArray = jsonMain.getJSONArray("UseDrawList");
						//本次加载的数量
						loading_num=jsonInfoArray.length();
					
						// Clearing waits until Status is 1 and UseDrawList is present, so a
						// rejected refresh keeps the old rows.
						if (isClean) {
							if (winningInfos!=null) {
								winningInfos.clear();
							}
						}
						
						for(int i=0;i<jsonInfoArray.length();i++){
							JSONObject jsonInfo=jsonInfoArray.getJSONObject(i);
							WinningInfo winningInfo=new WinningInfo();
							
							winningInfo.setWinningName(jsonInfo.getString("Remark"));
							winningInfo.setWinningTime(jsonInfo.getString("AddDateTime"));
							winningInfos.add(winningInfo);
						  }
						// First load and refresh set a new adapter; load-more passes the grown
						// list to the existing one.
						if (!isLoadMore) {
							winningAdapter = new WinningAdapter(winningInfos, WinningRecordActivity.this);
							actualListView.setAdapter(winningAdapter);
						}else {
							winningAdapter.setDataChange(winningInfos);
							winningAdapter.notifyDataSetChanged();
						}
						// Set on every Status 1 response, so an empty UseDrawList shows
						// activity_empty.
						actualListView.setEmptyView(LayoutInflater.from(WinningRecordActivity.this).inflate(R.layout.activity_empty, null));
					}  
					
					// Hidden for any parsed response, whatever its Status.
					draw_nonet_layout.setVisibility(View.GONE);
			   
				} catch (JSONException e) {
					e.printStackTrace();
				}finally{
					// Dismisses only if the watchdog has not; setting isclose also stops the
					// watchdog from showing the no-network background afterwards.
					if (!isclose) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}
			}
		});
}
	
	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		LogUseDrawList(pageNum,true,false);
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
