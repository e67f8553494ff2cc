/*
 * Shows a paged, pull-to-refresh list of system messages fetched by POST, and opens a detail
 * screen when a message is tapped. onCreateView builds the views and requests page 1, while
 * onActivityCreated shows a loading dialog, starts a 6-second timer and wires pull-down (reload
 * page 1, clearing the list) and pull-up (append the next page). SysMsgListNew decrypts each
 * response, parses it into messageInfos and either installs a new adapter or refreshes the
 * existing one. The adapter reports taps through callBack, which fetches the message text and
 * starts UserSysMsgDetailActivity with it. The fields pagenum, Total_Page, loading_num and isclose
 * are shared by these callbacks, the timer and the handler.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.dorviria.adapter.MessageeAdapter;
import com.dorviria.callback.OnClickCallBack;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.MessageInfo;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;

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
 * 所有消息
 * 
 */
public class AllMessageFragement extends Fragment implements
		OnClickCallBack{
	
	private ListView actualListView;
	private PullToRefreshListView pullToListView;
	private List<MessageInfo> messageInfos;
	
	private MessageeAdapter messageeAdapter;
	private View view;
	/**
	 * Page requested next. Pull-down resets it to 1, and pull-up increments it before deciding
	 * whether to load.
	 */
	private int pagenum=1;
	private Timer timer=null;
	/**
	 * Set once the current loading dialog has been dismissed by the timer or the list response.
	 * onrefresh clears it again.
	 */
	private boolean isclose=false;
	/**
	 * Holds the Info text of the most recent detail response with Status 1.
	 */
	private String msg;
	private LinearLayout message_nonet_layout;
	/**
	 * No-network background loaded by the handler, and recycled in onDestroy.
	 */
	private Bitmap bitMap=null;
	/**
	 * Page count read from every list response. It bounds pull-up paging.
	 */
	private int Total_Page;
	/**
	 * Number of items in the most recent page. Pull-up loads more only when this is 6, i.e. when
	 * the last page was full.
	 */
	private int loading_num;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.allmessage_layout, container, false);
		initView();
		initEvent();
		// Initial load: page 1, type 0, with no clearing and no load-more, so a new adapter is
		// installed.
		SysMsgListNew(pagenum, 0,false,false);
		return view;
	}


	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loading dialog is closed by whichever comes first: a list response or the 6000 ms
		// timer (a failed request closes it too). The isclose flag makes sure only the first of a
		// response and the timer closes it.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		if(timer==null){
			timer=new Timer();
		}
		// TimerTask runs on the timer's background thread, so the image work is passed to the
		// handler (what 1) to run on the handler's looper. A failed request leaves isclose false,
		// so the timer still fires and shows the no-network background.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(!isclose){
					LoadingDialog.BulidDialog().dismiss();
					isclose=true;
					handler.sendEmptyMessage(1);
				}
			}
		}, 6000);
		
		
		
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				// After a 1200 ms delay, message 0 ends the refresh indicator right after the
				// request is sent, without waiting for its response.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum=1;
						SysMsgListNew(pagenum, 0,true,false);
						handler.sendEmptyMessage(0);
					}
				}, 1200);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						pagenum++;
						// Example: the last page had 6 items, Total_Page is 3 and pagenum becomes
						// 3, so page 3 is appended. If the last page had 4 items, the toast is
						// shown instead.
						if(loading_num==6&&pagenum<=Total_Page){
							SysMsgListNew(pagenum, 0,false,true);
						}else{
							Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
						}
						
						handler.sendEmptyMessage(0);
					}
				}, 1200);
			
			}
		});
	}



	/**
	 * 初始化View
	 */
	private void initView(){
		messageInfos=new ArrayList<MessageInfo>();
		pullToListView=(PullToRefreshListView) view.findViewById(R.id.all_message_pull_refresh_list);
		// BOTH enables pull-down and pull-up, which the listener in onActivityCreated relies on.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		message_nonet_layout=(LinearLayout) view.findViewById(R.id.message_nonet_layout);
		

		
	}
	

	/**
	 * 增加监听
	 */
	private void initEvent(){
		// Tapping the no-network layout reloads the list through onrefresh.
		message_nonet_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
	}
	
	/**
	 * 系统消息
	 * @param Page_Index
	 * @param type
	 * @param isClean 是否清空数据
	 * @param isLoadMore 是否加载更多
	 */
	private void SysMsgListNew(int Page_Index, final int type,final boolean isClean,final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
		String BoxToken = PreferencesUtils.getString(getActivity(), "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserSysMsgList(type, User_ID, BoxToken, Page_Index), getActivity()),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						// The fragment may have been detached while the request was in flight, and
						// getActivity would then have no activity to use.
						if (!isAdded()) {
							return;
						}
						try {
							String decodeStr = AESCode.decrypt(response.result, "YOUR_AES_KEY",
									"YOUR_AES_IV");
							LogUtil.d("全部消息："+decodeStr);
							JSONObject object=new JSONObject(decodeStr);
							int Status=object.getInt("Status");
							// Total_Page is read for any Status. A reply without it throws
							// JSONException, which skips the parsing and leaves the no-network
							// layout as it was.
							Total_Page=object.getInt("Total_Page");
							if(Status==1){
								JSONArray jsonArray=object.getJSONArray("UserSysMsgList");
								loading_num=jsonArray.length();
								if(isClean&&messageInfos!=null){
									messageInfos.clear();
								}
								for (int i = 0; i <jsonArray.length(); i++) {
									JSONObject messageObject=jsonArray.getJSONObject(i);
									MessageInfo messageInfo=new MessageInfo();
									messageInfo.setType(messageObject.getInt("Type"));
									messageInfo.setAddDateTime(messageObject.getString("AddDateTime"));
									messageInfo.setID(messageObject.getInt("ID"));
									messageInfo.setInfo(messageObject.getString("Info"));
									messageInfos.add(messageInfo);
								}
								
								// A fresh adapter wraps messageInfos. Load-more must have an
								// adapter from an earlier load, because it calls setDataChange on
								// it.
								if(!isLoadMore){
									messageeAdapter=new MessageeAdapter(getActivity(), messageInfos);
									actualListView.setAdapter(messageeAdapter);
								}else{
									messageeAdapter.setDataChange(messageInfos);
									messageeAdapter.notifyDataSetChanged();
								}
								actualListView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty, null));
								
								messageeAdapter.setMegCallBack(AllMessageFragement.this);
							}
							
							
							// Reached for any parsed reply, including Status other than 1, because
							// the server answered.
							message_nonet_layout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// Dismisses only if the timer has not already done so, and marks the
							// dialog closed so the timer does nothing later.
							if(!isclose){
								LoadingDialog.BulidDialog().dismiss();
								isclose=true;
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String errMsg) {
						// Runs before the isAdded check, so the dialog closes even after
						// detachment.
						LoadingDialog.BulidDialog().dismiss();
						if (!isAdded()) {
							return;
						}
						Util.showToast(getActivity(), getResources().getString(R.string.netErr));
						
					}
				});
	}
	
	
	/**
	 * 消息详情
	 * @param ID
	 */
	private void UserSysMsgDetail(int ID){
		// Shows a dialog, posts the detail request for one message ID, and starts the detail
		// screen when a non-empty text is available. The finally block always closes the dialog
		// after a response is received.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		HttpUtils httpUtils=new HttpUtils();
		int User_ID=PreferencesUtils.getInt(getActivity(), "User_ID");
		String BoxToken=PreferencesUtils.getString(getActivity(), "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserSysMsgDetail(ID, User_ID, BoxToken), getActivity()),
				new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> response) {
						if (!isAdded()) {
							return;
						}
						try {
							String decodeStr = AESCode.decrypt(response.result, "YOUR_AES_KEY",
									"YOUR_AES_IV");
							System.out.println("所有消息详情："+decodeStr);
							JSONObject object=new JSONObject(decodeStr);
							int Status=object.getInt("Status");
							if(Status==1){
								LogUtil.d("消息详情info"+object.getString("Info"));
								msg=object.getString("Info");
								
							}
							// Uses msg even when Status is not 1, so the text from an earlier
							// successful detail request is shown in that case.
							if(msg!=null&&!msg.equals("")){
								Intent intent=new Intent(getActivity(),UserSysMsgDetailActivity.class);
								intent.putExtra("msg", msg);
								startActivity(intent);
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							LoadingDialog.BulidDialog().dismiss();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String errMsg) {
						LoadingDialog.BulidDialog().dismiss();
						if (!isAdded()) {
							return;
						}
						Util.showToast(getActivity(), getResources().getString(R.string.netErr));
					}
				});
	}
	
	
	
	
	
	/**
	 * 无网络刷新数据
	 */
	
	protected void onrefresh() {
		// Resetting isclose lets the list response close this new dialog. The current pagenum is
		// reloaded with clearing.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose=false;
		SysMsgListNew(pagenum,0,true,false);
	}




	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the timer and clearing the handler's queue stops delayed refresh runnables
		// and timer messages from touching views after destroy.
		if (timer != null) {
			timer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		if(bitMap!=null&&!bitMap.isRecycled()){
			bitMap.recycle();
			bitMap=null;
			System.gc();
		}
	}
	
	/**
	 * Bound to the looper of the thread that constructs the fragment. what 1 sets the no-network
	 * background, and what 0 ends a pull-to-refresh.
	 */
	private Handler handler=new Handler(Looper.myLooper()){
		public void handleMessage(Message msg) {
			if(msg.what==1){
				bitMap=ReadBitmap.readBitMap(getActivity(), R.mipmap.nonet);
				message_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}else if(msg.what==0){
				pullToListView.onRefreshComplete();
			}
			
		};
	};
	@Override
	public void callBack(View view, int position) {
		// position indexes messageInfos, the same list the adapter displays.
		UserSysMsgDetail(messageInfos.get(position).getID());//查看消息详情
	}
}
