/*
 * Shows the signed-in user's gift codes in a pull-to-refresh list, loaded page by page from an
 * encrypted POST response. onCreate shows a loading dialog and requests page 1. onStart wires
 * pull-down, which reloads page 1 into a cleared list, and pull-up, which requests the next page
 * only after a full page. It also starts a 6 s timer that paints the no-network background if no
 * successful response has closed the dialog by then. UserGiftList parses the response into the
 * shared giftinfos list, then either installs a new adapter or notifies the current one. The
 * isclose flag, shared by the timer, the success callback and onrefresh, makes each load dismiss
 * the dialog once.
 */
package com.dorviria.usercenter;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.MyGiftAdapter;
import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.Giftinfo;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.message.PushAgent;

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
 * 我的礼包
 * 
 */
public class MyGiftActivity extends BaseFragmentActivity {
	private ImageView back;
	/**
	 * Page count from the last parsed response; pull-up paging never requests a page beyond it.
	 */
	private int Total_Page;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private MyGiftAdapter adapter;
	private LinearLayout mygift_nonet_layout;
	public int pagenum = 1;
	/**
	 * Size of the last returned page. Pull-up only requests more when it is exactly 10: a page of
	 * 7 items ends paging.
	 */
	public int loading_num;// 当请求加载更多时刷新的条数
	private List<Giftinfo> giftinfos;
	/**
	 * True once the current load's dialog has been dismissed, by a success or by the timer;
	 * onrefresh sets it back to false.
	 */
	private boolean isclose = false;
	private DisplayImageOptions options;//图片加载属性
	/**
	 * Kept so onDestroy can recycle the no-network image.
	 */
	private Bitmap bitMap =null;
	/**
	 * Message 0 sets the no-network image as the retry layout's background; message 1 ends the
	 * refresh animation. The timer thread and the delayed runnables post here so this view work
	 * runs on the handler's looper thread.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what==0) {
				bitMap = ReadBitmap.readBitMap(MyGiftActivity.this,
						R.mipmap.nonet);
				mygift_nonet_layout
						.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}else if (msg.what==1) {
				pullToListView.onRefreshComplete();
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_gift);
		PushAgent.getInstance(this).onAppStart();
		// 显示进度框
		LoadingDialog.BulidDialog().showDialog(this);
		options=ImageDisplayImageOptions.getOptions(false);
		initViews();
		initEnvent();
		// First load: page 1, nothing to clear, not load-more, so a new adapter is built.
		UserGiftList(pagenum, false,false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 下拉刷新与上拉加载更多
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MyGiftActivity.this,
						refreshView);
				// The request starts 1200 ms after the pull. Message 1 stops the indicator right
				// after the request is sent, not when its response arrives.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 下拉刷新，重新加载数据
						pagenum = 1;
						UserGiftList(pagenum, true,false);
						// 停止刷新
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(MyGiftActivity.this,
						refreshView);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// 上拉刷新，加载更多数据
						pagenum++;
						// Example: pagenum goes from 2 to 3. With Total_Page 3 and a full last
						// page, page 3 is requested; with Total_Page 2 a "no more data" toast is
						// shown instead.
						if (loading_num == 10 && pagenum <= Total_Page) {
							UserGiftList(pagenum, false,true);
						} else {
							Util.showToast(MyGiftActivity.this, getResources()
									.getString(R.string.data_not_more));
						}
						// 停止刷新
						handler.sendEmptyMessage(1);
					}
				}, 1200);
			}
		});
		// 延时操作，以关闭加载数据失败的提示转圈
		Timer m_Timer = new Timer();
		// Fires 6000 ms after onStart. If no success has set isclose, it dismisses the dialog and
		// posts message 0. When isclose is already true, it does nothing.
		m_Timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					// 发送空消息
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);
	}

	@Override
	protected void initViews() {

		// 初始化我的礼包数据
		giftinfos = new ArrayList<Giftinfo>();
		back = (ImageView) findViewById(R.id.back);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText("我的礼包");
		// 网络异常
		mygift_nonet_layout = (LinearLayout) findViewById(R.id.mygift_nonet_layout);
		pullToListView = (PullToRefreshListView) findViewById(R.id.my_gift_pull_refresh_list);
		// BOTH enables both the pull-down and the pull-up callbacks above.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		mygift_nonet_layout.setOnClickListener(listener);
	}

	/**
	 * 通用点击事件
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mygift_nonet_layout:
				// 网络异常，重新加载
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

	/**
	 * 我的礼包请求
	 * 
	 * @param Page_Index
	 */
	private void UserGiftList(final int Page_Index, final boolean isClean,
			final boolean isLoadMore) {
		HttpUtils httpGet = new HttpUtils();
		// The token and user id come from preferences; the body is built for list "GiftList" at
		// Page_Index.
		String Token = PreferencesUtils.getString(this, "BoxToken");
		int User_Id = PreferencesUtils.getInt(this, "User_ID");
		httpGet.send(HttpRequest.HttpMethod.POST, HttpManager.User,
				UserCenterHttpBiz.User(UserCenterHttpBiz.ListCount("GiftList",
						User_Id, Token, Page_Index), this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// Closes the dialog. On a first load the 6 s timer still shows the no-network
						// background.
						LoadingDialog.BulidDialog().dismiss();
						LogUtil.e("回复详情失败!");
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String s = AESCode.decrypt(responseInfo.result,
									"YOUR_AES_KEY",
									"YOUR_AES_IV");
							LogUtil.d("回复详情" + s);
							JSONObject object = new JSONObject(s);
							// Read before the Status check, so a missing Total_Page throws
							// JSONException and skips all list handling; finally still closes the
							// dialog.
							Total_Page = object.getInt("Total_Page");
							
							if (object.getInt("Status") == 1) {
								JSONArray array = object
										.getJSONArray("GiftList");
								loading_num = array.length();
								// Pull-down and retry pass isClean, so the new page replaces the
								// list rather than appending to it.
								if (isClean) {
									// 清空数据
									if (giftinfos != null) {
										giftinfos.clear();
									}
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject giftObject = array.getJSONObject(i);
									Giftinfo info = new Giftinfo();
									info.setGamename(giftObject
											.getString("Game_Name"));
									info.setGamecontent(giftObject
											.getString("Gift_Info"));
									info.setGiftCode(giftObject.getString("Code"));
									info.setGame_FullIcon(giftObject.getString("Game_Icon"));
									info.setGifttype(giftObject
											.getString("Gift_Name"));
									giftinfos.add(info);
								}
								
								// Non-load-more results get a new adapter over the same giftinfos
								// list. Load-more hands the grown list to the existing adapter,
								// which an earlier successful non-load-more response must have
								// created.
								if(!isLoadMore){
									adapter = new MyGiftAdapter(
											MyGiftActivity.this,options,
											giftinfos);
									// The footer is added only when the list holds exactly 10
									// items and no footer exists yet, so repeated refreshes do not
									// stack footers.
									if(giftinfos.size()==10&&actualListView.getFooterViewsCount()==0){
										//添加自定义加载更多视图
										View footLayout=LayoutInflater.from(MyGiftActivity.this).inflate(R.layout.load_mores,null);
										actualListView.addFooterView(footLayout);
									}
									actualListView.setDividerHeight(0);
									actualListView.setAdapter(adapter);
								}else{
									adapter.setDataChange(giftinfos);
									adapter.notifyDataSetChanged();
								}
								actualListView.setEmptyView(LayoutInflater.from(MyGiftActivity.this).inflate(R.layout.activity_empty, null));
							}
							// 网络异常布局隐藏
							mygift_nonet_layout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// 关闭加载数据失败的提示转圈
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}
				});

	}

	/**
	 * 重新加载，载入进度
	 */
	protected void onrefresh() {
		// 显示进度框
		LoadingDialog.BulidDialog().showDialog(this);
		// Reset so this load's success dismisses the dialog again. The reload uses the current
		// pagenum, not page 1.
		isclose = false;
		// 发送请求，重新加载
		UserGiftList(pagenum, true,false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the no-network image is recycled, and only if the timer had loaded it.
		if(bitMap!=null&&!bitMap.isRecycled()){
			bitMap.recycle();
			bitMap =null;
			System.gc();
		}
	}
}
