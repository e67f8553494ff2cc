/*
 * Shows a paged, pull-to-refresh list of system messages requested with type 2, and opens a detail
 * screen when a row is tapped. onCreateView builds the views and requests page 1.
 * onActivityCreated shows a loading dialog, arms a 6-second timeout and wires the pull gestures:
 * pull-down reloads page 1 with the list cleared, and pull-up appends the next page. The fields
 * pagenum, loading_num, Total_Page and isclose are shared by those listeners, the network
 * callbacks and the timer thread. Once a response sets isclose, the timer no longer closes the
 * dialog or shows the no-network background.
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
 * Implements OnClickCallBack so the adapter can report row taps back through callBack.
 */
public class NoReadMessageFreagement extends Fragment implements OnClickCallBack {
	/**
	 * The same list instance is handed to every adapter; refreshes clear it in place and new pages
	 * append to it, so a tapped position indexes straight into it.
	 */
	private List<MessageInfo> messageInfos;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private MessageeAdapter messageeAdapter;
	private LinearLayout message_nored_nonet_layout;// 无网络无数据的布局
	/**
	 * Reset to 1 on pull-down and advanced by one on every pull-up, before the page check runs.
	 */
	private int pagenum = 1; // 当前页码
	/**
	 * Entry count of the last successful Status 1 response; pull-up requests another page only
	 * when this is exactly 6.
	 */
	private int loading_num; // 每次刷新加载的条数
	/**
	 * Page count from the last list response, stored even when Status is not 1.
	 */
	private int Total_Page;
	/**
	 * Held so onDestroy can recycle the background image loaded by the handler.
	 */
	private Bitmap bitMap = null;
	/**
	 * Set by the first list response or by the timeout; onrefresh sets it back to false before
	 * retrying.
	 */
	private boolean isclose = false;
	private Timer timer;
	private View view;
	/**
	 * Text of the last opened detail, kept between detail requests.
	 */
	private String msg;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.noreadmessage_layout, container, false);
		initView();
		initEvent();
		// Neither clears the list nor counts as load-more, so the response binds a fresh adapter.
		SysMsgListNew(pagenum, 2, false,false);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoadingDialog.BulidDialog().showDialog(getActivity());
		if (timer == null) {
			timer = new Timer();
		}
		// Runs on the timer thread after 6000 ms. It cannot touch views there, so it posts message
		// 1 and the handler sets the no-network background.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(1);

				}
			}
		}, 6000);
		pullToListView
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 下拉刷新
				PullToReflushTime.getPullToReflushTime(getActivity(),
						refreshView);
				// The reload runs 1200 ms later. Message 0 ends the pull animation right after the
				// request is sent, not when its response arrives.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Going back to page 1 with isClean true empties the list before the first
						// page is added, so rows are not duplicated.
						pagenum = 1;
						SysMsgListNew(pagenum, 2, true,false);
						handler.sendEmptyMessage(0);
					}
				}, 1200);

			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 上拉加载
				PullToReflushTime.getPullToReflushTime(getActivity(),
						refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						pagenum++;
						// Example: after 6 entries and Total_Page 3, pulls request pages 2 and 3,
						// and the next pull makes pagenum 4, so the no-more-data toast shows. A
						// reply with fewer than 6 entries also stops paging.
						if (loading_num == 6 && pagenum <= Total_Page) {
							SysMsgListNew(pagenum, 2, false,true);
						} else {
							Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
						}
						handler.sendEmptyMessage(0);
					}
				}, 1200);

			}
		});
	}

	private void initView() {
		messageInfos = new ArrayList<>();
		pullToListView = (PullToRefreshListView) view.findViewById(R.id.noread_message_pull_refresh_list);
		// BOTH enables the pull-down and pull-up gestures together.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		message_nored_nonet_layout = (LinearLayout) view
				.findViewById(R.id.message_nored_nonet_layout);
	}

	private void initEvent() {
		message_nored_nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the no-network layout retries the list request.
				onrefresh();
			}
		});
	}

	/**
	 * Posts a list request for the page and type, using the user id and token from preferences,
	 * then decrypts the reply and parses its JSON. For Status 1, each entry becomes a MessageInfo
	 * appended to messageInfos. isClean clears the list first; isLoadMore reuses and notifies the
	 * current adapter.
	 */
	private void SysMsgListNew(int Page_Index, int type, final boolean isClean, final boolean isLoadMore) {
		HttpUtils httpUtils = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
		String BoxToken = PreferencesUtils.getString(getActivity(), "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserSysMsgList(type, User_ID,
						BoxToken, Page_Index), getActivity()),
				new RequestCallBack<String>() {
			@Override
			public void onFailure(HttpException exception, String message) {
				LoadingDialog.BulidDialog().dismiss();
				// Responses can arrive after the fragment is detached, when getActivity and
				// getResources are not usable, so only the dialog is closed.
				if (!isAdded()) {
					return;
				}
				Util.showToast(getActivity(), getResources().getString(R.string.netErr));
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!isAdded()) {
					return;
				}
				try {
					String decodeStr = AESCode.decrypt(
							responseInfo.result,
							"AES_KEY_PLACEHOLDER",
							"AES_IV_PLACEHOLDER"
							);
					LogUtil.d("全部消息：" + decodeStr);
					JSONObject jsonObject = new JSONObject(decodeStr);
					int Status = jsonObject.getInt("Status");
					Total_Page = jsonObject.getInt("Total_Page");
					if (Status == 1) {
						JSONArray jsonArray = jsonObject
								.getJSONArray("UserSysMsgList");
						loading_num = jsonArray.length(); //每次刷新添加的长度
						if(isClean && messageInfos != null){  //刷新时清空
							messageInfos.clear();
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject messageObject = jsonArray.getJSONObject(i);
							MessageInfo messageInfo = new MessageInfo();
							messageInfo.setType(messageObject.getInt("Type"));
							messageInfo.setAddDateTime(messageObject
									.getString("AddDateTime"));
							messageInfo.setID(messageObject.getInt("ID"));
							messageInfo.setInfo(messageObject.getString("Info"));
							messageInfos.add(messageInfo);
						}
						// A first load or a refresh binds a new adapter; load-more updates the
						// adapter created by an earlier response.
						if(!isLoadMore){
							messageeAdapter = new MessageeAdapter(getActivity(),
									messageInfos);
							actualListView.setAdapter(messageeAdapter);
						}else {
							messageeAdapter.setDataChange(messageInfos);
							messageeAdapter.notifyDataSetChanged();
						}
						actualListView
						.setEmptyView(LayoutInflater.from(
								getActivity()).inflate(
										R.layout.activity_empty, null));
						// Set on every response, so a newly created adapter also reports taps to
						// this fragment.
						messageeAdapter.setMegCallBack(NoReadMessageFreagement.this);
						// Hidden only when Status is 1; any other status leaves the layout
						// visible.
						message_nored_nonet_layout
						.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Closes the dialog only if the timeout has not already done so; setting
					// isclose also disarms the pending timeout.
					if (!isclose) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}
			}
		});
	}

	/**
	 * Shows the loading dialog and fetches one message by ID. On Status 1, it opens
	 * UserSysMsgDetailActivity with the Info text as the "msg" extra. The finally block dismisses
	 * the dialog whether or not parsing succeeds.
	 */
	private void UserSysMsgDetail(int ID) {
		LoadingDialog.BulidDialog().showDialog(getActivity());
		HttpUtils httpUtils = new HttpUtils();
		int User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
		String BoxToken = PreferencesUtils.getString(getActivity(), "BoxToken");
		httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.UserSysMsgDetail(ID,User_ID,BoxToken), getActivity()),
				new RequestCallBack<String>(){
			@Override
			public void onFailure(HttpException exception, String message) {
				LoadingDialog.BulidDialog().dismiss();
				if (!isAdded()) {
					return;
				}
				Util.showToast(getActivity(), getResources().getString(R.string.netErr));
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!isAdded()) {
					return;
				}
				try {
					String decodeStr = AESCode.decrypt(
							responseInfo.result,
							"AES_KEY_PLACEHOLDER",
							"AES_IV_PLACEHOLDER"
							);
					System.out.println("消息详情："+decodeStr);
					JSONObject jsonObject = new JSONObject(decodeStr);
					int Status = jsonObject.getInt("Status");
					if(Status == 1){
						msg = jsonObject.getString("Info");
					}
					// A null or empty text opens no screen.
					if(msg != null && !msg.equals("")){
						Intent intent = new Intent(getActivity(), UserSysMsgDetailActivity.class);
						intent.putExtra("msg",msg);
						startActivity(intent);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					LoadingDialog.BulidDialog().dismiss();
				}
			}
		});
	}

	/**
	 * Resetting isclose lets the response close the dialog shown here. It reloads the current
	 * pagenum, not necessarily page 1, with the list cleared.
	 */
	protected void onrefresh() {
		// 如果网络断开
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose = false;
		SysMsgListNew(pagenum, 2, true,false);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer and clearing the handler stops the timeout and the delayed pull
		// actions from running after the fragment is destroyed.
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		handler.removeCallbacksAndMessages(null);
		// Recycles the no-network image only if the timeout loaded one.
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
			System.gc();
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment. Message 1 loads the no-network
	 * background, and message 0 ends the pull-to-refresh animation.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 1) { // 超时后显示无网络背景图
				bitMap = ReadBitmap.readBitMap(getActivity(),
						R.mipmap.nonet);
				message_nored_nonet_layout.setBackgroundDrawable(new BitmapDrawable(
						bitMap));
			} else if (msg.what == 0) {
				pullToListView.onRefreshComplete();
			}
		};
	};

	/**
	 * The adapter's position is used as an index into messageInfos to get the message ID for the
	 * detail request.
	 */
	@Override
	public void callBack(View view, int position) {
		UserSysMsgDetail(messageInfos.get(position).getID());
	}
}
