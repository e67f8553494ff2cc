/*
 * Lists activity articles in a pull-to-refresh list that can reload from page one or append the
 * next page, and opens an article's detail screen on tap. NewsList posts to the article endpoint,
 * then replaces or extends newsList, the list NewsAdapter reads by position. A loading dialog
 * opens on start, and a one-shot timer closes it after six seconds if no reply has come, then
 * shows a no-network background. The timer and the reply both check isclose before closing the
 * dialog and set it afterwards. Tapping the background calls onrefresh to start over.
 */
package com.dorviria.square;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.home.InformationActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;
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
 * 精彩活动：活动资讯列表，点击打开资讯详情
 */
public class WonderfulNewsActivity extends BaseActivity {

	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private ImageView back;
	/**
	 * Raw article JSON objects in display order. NewsList is the only writer, and the adapter
	 * reads them by position.
	 */
	private List<JSONObject> newsList = new ArrayList<JSONObject>();
	private NewsAdapter newsAdapter = new NewsAdapter();

	/* 无网络处理 */
	private LinearLayout wonderful_nonet_layout;
	private Timer timer = new Timer();
	/**
	 * Reset to false by onrefresh before a new load begins.
	 */
	private boolean isclose = false;
	private Bitmap bitMap = null;

	//当前加载页数
	private int pagenum = 1;
	//总页数
	private int Total_Page;

	/**
	 * Bound to the looper of the thread that creates the activity, so the timer thread can hand UI
	 * work here. what 0 shows the no-network image, and what 1 ends the list's refresh animation.
	 */
	private Handler handler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Kept in bitMap so that onDestroy can recycle it.
				bitMap = ReadBitmap.readBitMap(WonderfulNewsActivity.this, R.mipmap.nonet);
				wonderful_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			} else if (msg.what == 1) {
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
		setContentView(R.layout.activity_wonderful_news);
		LoadingDialog.BulidDialog().showDialog(this);
		initViews();
		initEnvent();
		NewsList(pagenum, false);
		// Fires once after 6000 ms on the timer's own thread. The dialog is dismissed there, but
		// the background change is passed to the handler.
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
		TextView tvTitle = (TextView) findViewById(R.id.title_name);
		tvTitle.setText("精彩活动");
		back = (ImageView) findViewById(R.id.back);
		wonderful_nonet_layout = (LinearLayout) findViewById(R.id.wonderful_nonet_layout);
		/** 下拉刷新 上拉加载更多  **/
		pullToListView = (PullToRefreshListView) findViewById(R.id.wonderful_news_pull_refresh_list);
		// BOTH allows pull-down to reload and pull-up to load more, routed to the two listener
		// methods below.
		pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		actualListView.setAdapter(newsAdapter);
	}

	@Override
	protected void initEnvent() {
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		wonderful_nonet_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onrefresh();
			}
		});
		pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(WonderfulNewsActivity.this, refreshView);
				// Going back to page 1 with isClean true makes the reply replace the list rather
				// than extend it.
				pagenum = 1;
				NewsList(pagenum, true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				PullToReflushTime.getPullToReflushTime(WonderfulNewsActivity.this, refreshView);
				// Total_Page comes from the latest successful reply. With Total_Page 3, pulls from
				// page 1 load pages 2 and 3, and the next pull shows the no-more toast. Before any
				// reply it is 0, so no page is requested.
				if (pagenum < Total_Page) {
					pagenum++;
					NewsList(pagenum, false);
				} else {
					Util.showToast(WonderfulNewsActivity.this, getResources().getString(R.string.data_not_more));
					// No request is made here, so the refresh animation has to be ended directly.
					handler.sendEmptyMessage(1);
				}
			}
		});
	}

	/**
	 * 活动列表
	 */
	private void NewsList(int Page_Index, final boolean isClean) {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Article,
				HomeHttpBiz.ArticleList(3, 1, Page_Index, this), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> response) {
				try {
					String decodeStr = AESCode.decrypt(response.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					JSONObject jsonObject = new JSONObject(decodeStr);
					if (jsonObject.getInt("Status") == 1) {
						Total_Page = jsonObject.getInt("Total_Page");
						JSONArray jsonArray = jsonObject.getJSONArray("ArticleList");
						// The old rows are cleared only once a reply parses with Status 1, so they
						// stay if a reload fails.
						if (isClean) {
							newsList.clear();
						}
						for (int i = 0; i < jsonArray.length(); i++) {
							newsList.add(jsonArray.getJSONObject(i));
						}
						newsAdapter.notifyDataSetChanged();
						// Set only after a Status 1 reply, so the empty layout can appear only
						// when such a reply left the list empty.
						actualListView.setEmptyView(LayoutInflater.from(WonderfulNewsActivity.this).inflate(R.layout.activity_empty, null));
					}
					// Hidden whenever the reply decrypts and parses, even when Status is not 1.
					wonderful_nonet_layout.setVisibility(View.GONE);
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Runs after a parse error as well, so the refresh animation ends and the
					// dialog closes unless the timer already closed it.
					handler.sendEmptyMessage(1);
					if (!isclose) {
						LoadingDialog.BulidDialog().dismiss();
						isclose = true;
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtil.e(getResources().getString(R.string.netErr));
			}
		});
	}

	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		// The six-second timer is scheduled only in onCreate, so only a reply closes this dialog.
		isclose = false;
		pagenum = 1;
		NewsList(pagenum, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the timer so a pending task cannot run after the activity is gone.
		timer.cancel();
		//释放图片内存
		if (bitMap != null && !bitMap.isRecycled()) {
			// Runs only if the no-network image was ever loaded and has not yet been recycled.
			bitMap.recycle();
			bitMap = null;
		}
	}

	/**
	 * 活动列表的行：图片、标题、简介、时间
	 */
	private class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return newsList.size();
		}

		@Override
		public Object getItem(int position) {
			return newsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when given, and every field is set again below, so nothing
			// from a previous article stays.
			if (convertView == null) {
				convertView = LayoutInflater.from(WonderfulNewsActivity.this).inflate(R.layout.newsitem, parent, false);
			}
			final JSONObject news = newsList.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.newsImagess);
			String BigPic = news.optString("BigPic");
			// optString returns an empty string for a missing BigPic, which hides the image view.
			if (BigPic.length() > 0) {
				image.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(BigPic, image);
			} else {
				image.setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.news_titles)).setText(news.optString("Title"));
			((TextView) convertView.findViewById(R.id.news_NavInfos)).setText(news.optString("NavInfo"));
			((TextView) convertView.findViewById(R.id.news_time)).setText(news.optString("AddDateTime"));
			// The listener is replaced on each bind, so a reused row opens the article now at this
			// position, passing its ID and Title.
			convertView.findViewById(R.id.news_items).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(WonderfulNewsActivity.this, InformationActivity.class);
					intent.putExtra("Article_ID", news.optInt("ID"));
					intent.putExtra("Class_Name", news.optString("Title"));
					startActivity(intent);
				}
			});
			return convertView;
		}
	}
}
