/*
 * Builds the game home screen from six JSON sections: ads, today's action, notice and news, hot
 * games, first-publish games and open servers. On first display, mainData fills every section from
 * ACache if all six are cached; otherwise it posts a request, decrypts the reply, caches each
 * section and hands it to getCacheData. getCacheData fills the views for one section. Two
 * runnables repeatedly poll the DownloadManager to show download state on the visible grid cells.
 * A six-second timer and the handler switch to the no-network background if nothing loaded. The
 * flags isclose, isRefresh and isSkip coordinate the loading dialog, the poster rebuild and the
 * one-time jump to the server list.
 */
package com.dorviria.aylgamebox;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.adapter.FirstPublishAdapter;
import com.dorviria.adapter.NowHotGameAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.ACache;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.MyApplication;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.AdsInfo;
import com.dorviria.entity.DownloadInfo;
import com.dorviria.entity.GameServerInfo;
import com.dorviria.home.DepthPageTransformer;
import com.dorviria.home.GameDetailsActivity;
import com.dorviria.home.GameGiftListActivity;
import com.dorviria.home.InformationActivity;
import com.dorviria.home.MoreAactionActivity;
import com.dorviria.home.OpenSeverListActivity;
import com.dorviria.home.RecommendActivity;
import com.dorviria.home.SignInActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.square.MingRenTangActivity;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.view.AutoScrollViewPager;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 游戏首页 */
public class HomeFrament extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	private View view;
	private LinearLayout home_signIn_layout, home_ming_layout, home_action_layout, home_gift_layout, home_openserce_layout;
	private AutoScrollViewPager mPosterPager;
	private SwipeRefreshLayout mSwipeRefresh;
	private LinearLayout pointsLayout;
	private LinearLayout notice_layout;
	private LinearLayout new_layout;
	private RelativeLayout inside_today_action;
	private TextView more;
	private ImageView inside_today_actionimage;
	private TextView inside_today_title;
	private TextView inside_today_content;
	private TextView notice_text;
	private TextView notice_content;
	private TextView news_text;
	private TextView news_content;
	/**
	 * Page-indicator dots, one per poster image, in the same order as posterImage. They are
	 * recreated by addImage and filled by initPoints.
	 */
	private List<ImageView> points;
	/**
	 * Snapshot of headImageUrls taken by addImage. The pager adapter and the page listener index
	 * it with position modulo its size.
	 */
	private List<String> posterImage;
	/**
	 * Ads in the same order as posterImage, so a poster index picks its AdsInfo for clicks.
	 */
	private List<AdsInfo> adsInfos;
	private GridView first_publish_gridview;
	private GridView gridView;
	private List<DownloadInfo> nowHotDownloadInfos;
	private List<DownloadInfo> first_publish_downloadInfos;
	/**
	 * Shared image options, passed to both grid adapters whenever getCacheData rebuilds them.
	 */
	private DisplayImageOptions options;
	private DownloadManager downloadManager;
	/**
	 * Cache holding each section's JSON bytes under the section's response key. mainData reads it
	 * and the network callback writes it.
	 */
	private ACache mCache;
	private FrameLayout nonet_lauout;
	/**
	 * Image URLs collected in case 1 of getCacheData. Only the copy made by addImage is shown in
	 * the pager.
	 */
	private List<String> headImageUrls = null;
	/**
	 * Runs the single delayed task that dismisses the dialog and shows the no-network background.
	 * It is cancelled in onDestroyView.
	 */
	private Timer timer = null;
	/**
	 * isSkip makes RecommendActivity open at most once per fragment instance. isRefresh records
	 * whether the poster has been built. isclose records whether the loading dialog has been
	 * dismissed for the current load.
	 */
	private boolean isSkip = false, isRefresh = false, isclose = false;
	private List<GameServerInfo> gameServerInfos;
	/**
	 * No-network background bitmap, kept so onDestroyView can recycle it.
	 */
	private Bitmap bitMap = null;
	/**
	 * Article IDs for today's action, the notice and the news item. They are set in getCacheData
	 * and sent by the click listener.
	 */
	private int actionID1, actionID2, actionID3;

	@TargetApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated root is kept in a field because initView looks up every child through it.
		view = inflater.inflate(R.layout.newhome_layout, container, false);

		options = ImageDisplayImageOptions.getOptions(false);

		// The cache must exist before onActivityCreated calls mainData.
		mCache = ACache.get(getActivity());

		// initView has to run first, because initEnvent attaches listeners to the views it finds.
		initView();
		initEnvent();

		mSwipeRefresh.setColorSchemeResources(android.R.color.holo_green_dark, android.R.color.holo_green_light, android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		return view;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void initView() {
		// The download manager is fetched only once per fragment instance, so it survives view
		// recreation. The lists below are new for each view.
		if (downloadManager == null) {
			downloadManager = DownloadService.getDownloadManager(getActivity());
		}

		nonet_lauout = (FrameLayout) view.findViewById(R.id.home_nonet_layout);
		mPosterPager = (AutoScrollViewPager) view.findViewById(R.id.poster_pager);
		pointsLayout = (LinearLayout) view.findViewById(R.id.points);
		adsInfos = new ArrayList<AdsInfo>();
		nowHotDownloadInfos = new ArrayList<DownloadInfo>();
		gameServerInfos = new ArrayList<GameServerInfo>();
		first_publish_downloadInfos = new ArrayList<DownloadInfo>();
		headImageUrls = new ArrayList<String>();

		inside_today_action = (RelativeLayout) view.findViewById(R.id.inside_today_action);
		more = (TextView) view.findViewById(R.id.more_btn);
		notice_layout = (LinearLayout) view.findViewById(R.id.notice_layout);
		new_layout = (LinearLayout) view.findViewById(R.id.new_layout);

		inside_today_actionimage = (ImageView) view.findViewById(R.id.inside_today_actionimage);
		inside_today_title = (TextView) view.findViewById(R.id.inside_today_title);
		inside_today_content = (TextView) view.findViewById(R.id.inside_today_content);

		notice_text = (TextView) view.findViewById(R.id.notice_text);
		notice_content = (TextView) view.findViewById(R.id.notice_content);
		news_text = (TextView) view.findViewById(R.id.news_text);
		news_content = (TextView) view.findViewById(R.id.new_content);

		home_signIn_layout = (LinearLayout) view.findViewById(R.id.home_signIn_layout);
		home_ming_layout = (LinearLayout) view.findViewById(R.id.home_ming_layout);
		home_action_layout = (LinearLayout) view.findViewById(R.id.home_action_layout);
		home_gift_layout = (LinearLayout) view.findViewById(R.id.home_gift_layout);
		home_openserce_layout = (LinearLayout) view.findViewById(R.id.home_openserce_layout);

		first_publish_gridview = (GridView) view.findViewById(R.id.first_publish_gridview);
		first_publish_gridview.setFocusable(false);
		gridView = (GridView) view.findViewById(R.id.now_hot_game_gridview);
		mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.mSwipRefresh);
		// Both labels get a rounded background from Util with the same eight corner values.
		notice_text.setBackground(Util.getButtonBg("#FFBB4F", true, new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }));
		more.setBackground(Util.getButtonBg("#FF4E4E", true, new float[] { 10, 10, 10, 10, 10, 10, 10, 10 }));
	}

	@Override
	protected void initEnvent() {
		inside_today_action.setOnClickListener(listener);
		notice_layout.setOnClickListener(listener);
		new_layout.setOnClickListener(listener);

		home_signIn_layout.setOnClickListener(listener);
		home_ming_layout.setOnClickListener(listener);
		home_action_layout.setOnClickListener(listener);
		home_gift_layout.setOnClickListener(listener);
		home_openserce_layout.setOnClickListener(listener);
		more.setOnClickListener(listener);
		nonet_lauout.setOnClickListener(listener);

		mSwipeRefresh.setOnRefreshListener(this);
	}

	/**
	 * Must run before initPoints and initPoster, which read the new points and posterImage lists.
	 * Copying means later additions to headImageUrls do not reach the pager until the next
	 * rebuild.
	 */
	private void addImage() {
		points = new LinkedList<ImageView>();
		posterImage = new LinkedList<String>();
		for (int i = 0; i < headImageUrls.size(); i++) {
			posterImage.add(headImageUrls.get(i));
		}
	}

	private void initPoints() {
		try {
			// One layout params object is shared by every dot; each dot gets 10 px side margins
			// and 30 px top and bottom margins.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(10, 30, 10, 30);

			// With index 0, i == 0 % size is true only for i = 0, so the first dot starts as
			// current. With no images the loop does not run, so no dots are added.
			int index = 0;
			for (int i = 0; i < posterImage.size(); i++) {
				ImageView point = new ImageView(getActivity());
				if (i == (index % posterImage.size())) {
					point.setImageResource(R.mipmap.feature_point_cur);
				} else {
					point.setImageResource(R.mipmap.feature_point);
				}
				point.setLayoutParams(lp);
				points.add(point);
				pointsLayout.addView(point);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects addImage to have filled posterImage and initPoints to have built matching dots.
	 */
	private void initPoster() {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mPosterPager.setPageTransformer(true, new DepthPageTransformer());
		mPosterPager.setLayoutParams(params);
		mPosterPager.setAdapter(new PosterPagerAdapter());
		// The start page is far into the huge adapter count, so the user can also swipe backwards.
		// With 4 ads it starts at page 2000, and 2000 % 4 = 0 shows the first ad.
		mPosterPager.setCurrentItem(posterImage.size() * 500);
		mPosterPager.setOffscreenPageLimit(2);
		// Auto-scroll advances every 3000 ms, and the cycle border mode keeps it going past the
		// edges.
		mPosterPager.setInterval(3000);
		mPosterPager.setOnPageChangeListener(new PosterPageChange());
		mPosterPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_CYCLE);
		mPosterPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 停止图片滚动
					mPosterPager.stopAutoScroll();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_MOVE:
					// 开始图片滚动
					mPosterPager.startAutoScroll();
					break;
				default:
					break;
				}
				// Returning false lets the pager still handle the touch as a swipe; the listener
				// only pauses auto-scroll while a finger is down.
				return false;
			}
		});

	}

	/** 广告页数据填充器 */
	private class PosterPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// An effectively endless count makes the carousel loop; each page maps to an ad with
			// position modulo posterImage.size().
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView view = null;
			try {
				view = new ImageView(getActivity());
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(params);

				DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).bitmapConfig(Bitmap.Config.RGB_565).build();
				// Poster images are cached in memory and on disk, stretched to fill, and decoded
				// as RGB_565.
				ImageLoader.getInstance().displayImage(posterImage.get(position % posterImage.size()), view, options);

				container.addView(view);
				// The listener receives the ad index, not the pager position, so it can index
				// adsInfos directly.
				view.setOnClickListener(new PosterClickListener(position % posterImage.size()));

			} catch (Exception e) {
				e.printStackTrace();
				// On any failure no page view is added, and null is returned for this position.
				view = null;
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((ImageView) object);
		}
	}

	private class PosterClickListener implements View.OnClickListener {
		private int position;

		private PosterClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Open type 1 opens an article, passing the ad's title as its class name; open type 2
			// opens game details. Any other type leaves intent null, so nothing opens.
			AdsInfo adsInfo = adsInfos.get(position);
			switch (adsInfo.getOpenType()) {
			case 1:
				intent = new Intent(getActivity(), InformationActivity.class);
				intent.putExtra("Article_ID", adsInfo.getRel_ID());
				intent.putExtra("Class_Name", adsInfo.getTitle());
				break;
			case 2:
				intent = new Intent(getActivity(), GameDetailsActivity.class);
				intent.putExtra("gameid", adsInfo.getRel_ID());
				break;
			}
			if (intent != null)
				startActivity(intent);

		}
	}

	/** 广告页面改变监听 */
	class PosterPageChange implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			try {
				for (int i = 0; i < posterImage.size(); i++) {
					points.get(i).setImageResource(R.mipmap.feature_point);
				}
				points.get(position % posterImage.size()).setImageResource(R.mipmap.feature_point_cur);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog stays up until getCacheData's finally block or the timer task dismisses it,
		// whichever runs first; isclose keeps this to once.
		LoadingDialog.BulidDialog().showDialog(getActivity());
		mPosterPager.startAutoScroll();
		// false lets cached data be used when all sections are present.
		mainData(false);
		if (timer == null) {
			timer = new Timer();
		}
		// After six seconds, if no section has finished loading, the task dismisses the dialog. It
		// runs on the timer's thread, so it messages the main-looper handler to set the no-network
		// background.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (isclose == false) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6000);

		// Each runnable first runs on its own thread, then re-posts itself to the main-looper
		// handler every Constants.RUNNABLE_TIME.
		new Thread(firstPublishRunnable).start();
		new Thread(hotGameRunnable).start();
	}

	private Runnable firstPublishRunnable = new Runnable() {

		@Override
		public void run() {
			// When there are no downloads, the grid is left alone but the runnable still re-posts
			// itself.
			List<DownloadInfos> infos = downloadManager.getDownloadInfoList();
			if (infos != null && infos.size() > 0) {
				// Only the first six child views of the grid are checked. getChildAt counts only
				// the views that currently exist.
				int number = 6;
				for (int wc = 0; wc < number; wc++) {
					try {
						View parent = first_publish_gridview.getChildAt(wc);
						// Only cells whose tag is the first-publish holder are updated; other
						// children are skipped.
						if (parent != null && parent.getTag() != null && parent.getTag() instanceof FirstPublishAdapter.FirstHoldler) {
							FirstPublishAdapter.FirstHoldler first_holdler = (FirstPublishAdapter.FirstHoldler) parent.getTag();
							String title = first_holdler.gameName.getText().toString();
							for (int i = 0; i < infos.size(); i++) {
								DownloadInfos info = infos.get(i);
								long fileSize = info.getFileLength();
								long pro = info.getProgress();
								// A cell is matched to a download by comparing the shown game name
								// with the download's file name. If several downloads match, the
								// last one in the list decides the cell.
								if (title.equals(info.getFileName())) {
									first_holdler.download_state.setVisibility(View.VISIBLE);
									first_holdler.hotgame_ProgressBar.setVisibility(View.VISIBLE);
									first_holdler.downloadBtn.setVisibility(View.GONE);
									// Waiting, started and loading show the pause label. Cancelled
									// shows continue, failure shows retry, and success shows open
									// or install depending on whether the package is installed.
									HttpHandler.State state = info.getState();
									switch (state) {
									case WAITING:
										first_holdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										first_holdler.download_state.setText("暂停");
										break;
									case STARTED:
										first_holdler.download_state.setText("暂停");
										first_holdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										// Progress is a whole percentage, for example 512 of 2048
										// bytes gives 25. A zero file length shows 0 instead of
										// dividing by zero.
										first_holdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										first_holdler.hotgame_ProgressBar.setMax(100);
										break;

									case LOADING:
										first_holdler.download_state.setText("暂停");
										first_holdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										first_holdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										first_holdler.hotgame_ProgressBar.setMax(100);
										break;
									case CANCELLED:
										first_holdler.download_state.setText("继续");
										first_holdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										break;
									case FAILURE:
										first_holdler.download_state.setText("重试");
										first_holdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										break;
									case SUCCESS:
										first_holdler.download_state.setTextColor(Color.parseColor("#FFFFFF"));
										if (GameOpenTools.IsInstall(info.getPackageName(), getActivity())) {
											first_holdler.download_state.setText("打开");
										} else {
											first_holdler.download_state.setText("安装");
										}
										first_holdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										first_holdler.hotgame_ProgressBar.setMax(100);
										break;
									default:
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Re-posting unconditionally keeps the poll alive until onDestroyView removes it.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);

		}
	};

	private Runnable hotGameRunnable = new Runnable() {

		@Override
		public void run() {
			// Same state mapping and percentage rule as firstPublishRunnable, applied to
			// NowHotGameAdapter holders.
			List<DownloadInfos> infos = downloadManager.getDownloadInfoList();
			if (infos != null && infos.size() > 0) {
				// The hot game grid is polled for its first three visible children, matched by
				// game name as in firstPublishRunnable.
				int number = 3;
				for (int ri = 0; ri < number; ri++) {
					try {
						View parent = gridView.getChildAt(ri);
						if (parent != null && parent.getTag() != null && parent.getTag() instanceof NowHotGameAdapter.NowHotholdler) {
							NowHotGameAdapter.NowHotholdler hotholdler = (NowHotGameAdapter.NowHotholdler) parent.getTag();
							String title = hotholdler.gameName.getText().toString();
							for (int j = 0; j < infos.size(); j++) {
								DownloadInfos info = infos.get(j);
								long fileSize = info.getFileLength();
								long pro = info.getProgress();
								if (title.equals(info.getFileName())) {
									hotholdler.download_state.setVisibility(View.VISIBLE);
									hotholdler.hotgame_ProgressBar.setVisibility(View.VISIBLE);
									hotholdler.downloadBtn.setVisibility(View.GONE);
									HttpHandler.State state = info.getState();
									switch (state) {
									case WAITING:
										hotholdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										hotholdler.download_state.setText("暂停");
										break;
									case STARTED:
										hotholdler.download_state.setText("暂停");
										hotholdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										hotholdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										hotholdler.hotgame_ProgressBar.setMax(100);
										break;

									case LOADING:
										hotholdler.download_state.setText("暂停");
										hotholdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										hotholdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										hotholdler.hotgame_ProgressBar.setMax(100);
										break;
									case CANCELLED:
										hotholdler.download_state.setText("继续");
										hotholdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										break;
									case FAILURE:
										hotholdler.download_state.setText("重试");
										hotholdler.download_state.setTextColor(Color.parseColor("#00a1ef"));
										break;
									case SUCCESS:
										hotholdler.download_state.setTextColor(Color.parseColor("#FFFFFF"));
										if (GameOpenTools.IsInstall(info.getPackageName(), getActivity())) {
											hotholdler.download_state.setText("打开");
										} else {
											hotholdler.download_state.setText("安装");
										}
										hotholdler.hotgame_ProgressBar.setProgress((int) (fileSize == 0 ? 0 : pro * 100 / fileSize));
										hotholdler.hotgame_ProgressBar.setMax(100);
										break;
									default:
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Re-posted on every run, even when there are no downloads.
			handler.postDelayed(this, Constants.RUNNABLE_TIME);

		}
	};

	@Override
	public void onRefresh() {
		// The reload is delayed 500 ms on the calling thread's looper. The spinner is cleared as
		// soon as mainData returns.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				mainData(true);
				mSwipeRefresh.setRefreshing(false);
			}
		}, 500);

	}

	public void mainData(boolean isClean) {
		// The open-server section is the one checked for a cached copy; the other five are assumed
		// to be cached with it.
		byte[] mOpenServer = mCache.getAsBinary("OpenServerList");

		// A forced refresh (isClean true) always goes to the network. A JSON parse error in any
		// cached section also falls through to the network request.
		if (mOpenServer != null && isClean == false) {
			try {
				byte[] mAds = mCache.getAsBinary("AdsList");
				byte[] mArticle1 = mCache.getAsBinary("ArticleList1");
				byte[] mArticle2 = mCache.getAsBinary("ArticleList2");
				byte[] mNowHotGame = mCache.getAsBinary("NowHotGameList");
				byte[] mFirstIssue = mCache.getAsBinary("FirstIssueGameList");

				JSONArray mJsonOsStr = new JSONArray(new String(mOpenServer));
				JSONArray mJsonAdsStr = new JSONArray(new String(mAds));
				JSONArray mJsonArticle1Str = new JSONArray(new String(mArticle1));
				JSONArray mJsonArticle2Str = new JSONArray(new String(mArticle2));
				JSONArray mJsonNowHotStr = new JSONArray(new String(mNowHotGame));
				JSONArray mJsonFirstIssueStr = new JSONArray(new String(mFirstIssue));

				// This branch runs only when isClean is false, so each call passes true. Every
				// section is therefore cleared before filling, and the poster is rebuilt. Section
				// 6 comes first, so the server-list jump is the first thing to happen.
				getCacheData(6, mJsonOsStr, isClean == false);
				getCacheData(1, mJsonAdsStr, isClean == false);
				getCacheData(2, mJsonArticle1Str, isClean == false);
				getCacheData(3, mJsonArticle2Str, isClean == false);
				getCacheData(4, mJsonNowHotStr, isClean == false);
				getCacheData(5, mJsonFirstIssueStr, isClean == false);
				return;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		HttpUtils httpUtils = new HttpUtils();
		// The body is built by HomeHttpBiz for the "Main" action. The reply arrives in the
		// callback below.
		httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.UI, HomeHttpBiz.UI("Main", -1, -1, -1, "", getActivity()), new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// A detached fragment cannot read resources, so the callback returns early.
				// Otherwise the failure is only logged and the no-network layout is left as it is.
				if (!isAdded()) {
					return;
				}
				LogUtil.e(HomeFrament.this.getResources().getString(R.string.netErr));

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {

					// The response body is AES-decrypted before JSON parsing.
					String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					LogUtil.i("-----------首页加载的数据：" + decodeStr);

					JSONObject jsonObject = new JSONObject(decodeStr);
					int Status = jsonObject.getInt("Status");
					// Only Status 1 is handled; any other status leaves the screen and the cache
					// unchanged.
					if (Status == 1) {
						// A missing key throws and stops the sections after it, but the sections
						// before it stay cached and shown.
						JSONArray jsonArrayOpenServer = jsonObject.getJSONArray("OpenServerList");
						// Each section is stored under its own key with Constants.CACHE_TIME as the save
						// time. The key is also added to MyApplication.mCacheClean.
						mCache.put("OpenServerList", jsonArrayOpenServer.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("OpenServerList");
						// isClean is passed as received. An initial load without cache appends to
						// the empty lists, while a refresh clears them first.
						getCacheData(6, jsonArrayOpenServer, isClean);

						JSONArray jsonArray = jsonObject.getJSONArray("AdsList");
						mCache.put("AdsList", jsonArray.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("AdsList");
						getCacheData(1, jsonArray, isClean);

						JSONArray jsonArray1 = jsonObject.getJSONArray("ArticleList1");
						mCache.put("ArticleList1", jsonArray1.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("ArticleList1");
						getCacheData(2, jsonArray1, isClean);

						JSONArray jsonArray2 = jsonObject.getJSONArray("ArticleList2");
						mCache.put("ArticleList2", jsonArray2.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("ArticleList2");
						getCacheData(3, jsonArray2, isClean);

						JSONArray jsonArrayNot = jsonObject.getJSONArray("NowHotGameList");
						mCache.put("NowHotGameList", jsonArrayNot.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("NowHotGameList");
						getCacheData(4, jsonArrayNot, isClean);

						JSONArray jsonArrayFirst = jsonObject.getJSONArray("FirstIssueGameList");
						mCache.put("FirstIssueGameList", jsonArrayFirst.toString().getBytes(), Constants.CACHE_TIME);
						MyApplication.mCacheClean.add("FirstIssueGameList");
						getCacheData(5, jsonArrayFirst, isClean);

					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		});

	}

	/**
	 * section selects what is filled: 1 ads, 2 today's action, 3 notice and news, 4 hot games,
	 * 5 first publish, 6 open servers. A parse error is caught and logged, and the no-network
	 * layout is then left as it was.
	 */
	private void getCacheData(int section, JSONArray jsonArray, boolean isClean) {

		try {

			switch (section) {
			case 1:
				// Clearing the ads also clears the dots and resets isRefresh, so the poster is
				// built again below from the new list.
				if (adsInfos != null && isClean) {
					adsInfos.clear();
					headImageUrls.clear();
					pointsLayout.removeAllViews();
					isRefresh = false;
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					headImageUrls.add(object.getString("Img"));
					AdsInfo adsInfo = new AdsInfo();
					adsInfo.setID(object.getInt("ID"));
					adsInfo.setTitle(object.getString("Title"));
					adsInfo.setImg(object.getString("Img"));
					adsInfo.setOpenType(object.getInt("OpenType"));
					adsInfo.setRel_ID(object.getInt("Rel_ID"));
					adsInfos.add(adsInfo);
				}

				// The poster, its dots and the pager adapter are built on the first ads load for
				// this fragment and again on each load that clears the list, so the images shown
				// and adsInfos stay the same ads. addImage copies headImageUrls at that moment.
				if (isRefresh == false) {
					isRefresh = true;
					addImage();
					initPoints();
					initPoster();
				}
				break;
			case 2:
				// Each entry overwrites the card, so the last entry in the array is the one shown
				// and the one actionID1 opens.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					String pic = object.getString("BigPic");
					if (pic == null) {
						inside_today_actionimage.setVisibility(View.GONE);
					} else {
						ImageLoader.getInstance().displayImage(pic, inside_today_actionimage);
					}
					inside_today_title.setText(object.getString("Title"));
					inside_today_content.setText(object.getString("NavInfo"));
					actionID1 = object.getInt("ID");
				}
				break;
			case 3:
				// Only the first two entries are used: index 0 fills the notice and index 1 fills
				// the news; any further entries are ignored.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					if (i == 0) {
						notice_content.setText(object.getString("Title"));
						notice_text.setText(object.getString("Class_Name"));
						actionID2 = object.getInt("ID");
					} else if (i == 1) {
						news_content.setText(object.getString("Title"));
						news_text.setText(object.getString("Class_Name"));
						actionID3 = object.getInt("ID");
					}
				}
				break;
			case 4:
				// Without a clear, new games are appended to those already in the list.
				if (nowHotDownloadInfos != null && isClean) {
					nowHotDownloadInfos.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					DownloadInfo downloadInfo = new DownloadInfo();
					JSONObject object = jsonArray.getJSONObject(i);
					downloadInfo.setGameId(object.getInt("ID"));
					downloadInfo.setGameDownUrl(object.getString("DownUrl"));
					downloadInfo.setGameName(object.getString("Name"));
					downloadInfo.setGameIconUrl(object.getString("Icon"));
					downloadInfo.setPackageName(object.getString("PackageName"));
					nowHotDownloadInfos.add(downloadInfo);
				}
				// A new adapter is created on every load, over the same list object.
				NowHotGameAdapter nowHotGameAdapter = new NowHotGameAdapter(getActivity(), options, nowHotDownloadInfos);
				gridView.setAdapter(nowHotGameAdapter);
				break;
			case 5:
				if (first_publish_downloadInfos != null && isClean) {
					first_publish_downloadInfos.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					DownloadInfo downloadInfo = new DownloadInfo();
					downloadInfo.setGameName(object.getString("Name"));
					downloadInfo.setGameContent(object.getString("NavInfo"));
					downloadInfo.setGameIconUrl(object.getString("Icon"));
					downloadInfo.setGameDownUrl(object.getString("DownUrl"));
					downloadInfo.setGameId(object.getInt("ID"));
					downloadInfo.setGameSize(object.getString("FileSize"));
					downloadInfo.setGameType(object.getString("Class_Name"));
					downloadInfo.setGrade(object.getDouble("Grade"));
					downloadInfo.setIsGift(object.getBoolean("IsGift"));
					downloadInfo.setPackageName(object.getString("PackageName"));
					downloadInfo.setDownNum(object.getInt("DownNum"));
					first_publish_downloadInfos.add(downloadInfo);

				}

				FirstPublishAdapter first_publish_adapter = new FirstPublishAdapter(getActivity(), options, first_publish_downloadInfos);
				// A transparent selector hides the grid's default press highlight.
				first_publish_gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
				first_publish_gridview.setAdapter(first_publish_adapter);
				break;
			case 6:
				if (gameServerInfos != null && isClean) {
					gameServerInfos.clear();
				}
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					GameServerInfo gameServerInfo = new GameServerInfo();
					gameServerInfo.setGame_ID(object.getInt("Game_ID"));
					gameServerInfo.setServerName(object.getString("Name"));
					gameServerInfo.setOpenTime(object.getString("OpenTime"));
					gameServerInfo.setGame_Name(object.getString("Game_Name"));
					gameServerInfo.setGame_FullIcon(object.getString("Game_Icon"));
					gameServerInfo.setGame_DownUrl(object.getString("Game_DownUrl"));
					gameServerInfo.setGame_PackageName(object.getString("Game_PackageName"));
					gameServerInfos.add(gameServerInfo);
				}
				// The first non-empty server list opens RecommendActivity with the servers. isSkip
				// is never reset here, so refreshes do not open it again.
				if (isSkip == false && gameServerInfos.size() > 0) {
					isSkip = true;
					Bundle bundle = new Bundle();
					// The cast holds because initView creates gameServerInfos as an ArrayList.
					bundle.putParcelableArrayList("gameServerInfos", (ArrayList) gameServerInfos);
					Intent intent = new Intent(getActivity(), RecommendActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			}
			// The no-network layout is hidden only when the section parsed without an exception.
			nonet_lauout.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The dialog is dismissed by the first section processed after a load starts, whether
			// or not it succeeded.
			if (isclose == false) {
				LoadingDialog.BulidDialog().dismiss();
				isclose = true;
			}
		}

	}

	/**
	 * Bound to the main looper so the timer thread can safely trigger view changes. The runnables
	 * are also re-posted here.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		// 在主线程中设置无网络时的背景图
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// The bitmap is kept in bitMap so onDestroyView can recycle it.
				bitMap = ReadBitmap.readBitMap(getActivity(), R.mipmap.nonet);
				nonet_lauout.setBackgroundDrawable(new BitmapDrawable(bitMap));
				break;
			}
		}
	};

	@Override
	protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(getActivity());
		isclose = false;
		mainData(true);
	}

	/** 事件点击监听器 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Clicks are routed by view id. The no-network tap reloads in place, while every other
			// case builds an intent that is started at the end.
			switch (v.getId()) {
			case R.id.home_nonet_layout:
				onrefresh();
				break;
			case R.id.home_ming_layout:
				intent = new Intent();
				intent.setClass(getActivity(), MingRenTangActivity.class);
				break;
			case R.id.home_action_layout:
				intent = new Intent();
				intent.setClass(getActivity(), MoreAactionActivity.class);
				intent.putExtra("type", 2);
				break;
			case R.id.home_gift_layout:
				intent = new Intent();
				intent.setClass(getActivity(), GameGiftListActivity.class);
				break;
			case R.id.home_openserce_layout:
				intent = new Intent();
				intent.setClass(getActivity(), OpenSeverListActivity.class);
				break;
			case R.id.home_signIn_layout:
				intent = new Intent();
				// The sign-in entry opens SignInActivity only for a stored User_ID above 0; any
				// other value sends the user to login.
				int User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
				if (User_ID > 0) {
					intent.setClass(getActivity(), SignInActivity.class);
				} else {
					intent.setClass(getActivity(), LoginActivity.class);
				}
				break;
			case R.id.more_btn:
				intent = new Intent();
				intent.setClass(getActivity(), MoreAactionActivity.class);
				// The same activity is opened with type 1 for the more button and type 2 for the
				// action entry.
				intent.putExtra("type", 1);
				break;
			case R.id.inside_today_action:
				intent = new Intent();
				intent.setClass(getActivity(), InformationActivity.class);
				// Article entries pass the ID saved by getCacheData and the label currently shown
				// as the class name.
				intent.putExtra("Article_ID", actionID1);
				intent.putExtra("Class_Name", inside_today_title.getText().toString());
				break;
			case R.id.notice_layout:
				intent = new Intent();
				intent.setClass(getActivity(), InformationActivity.class);
				intent.putExtra("Article_ID", actionID2);
				intent.putExtra("Class_Name", notice_text.getText().toString());
				break;
			case R.id.new_layout:
				intent = new Intent();
				intent.setClass(getActivity(), InformationActivity.class);
				intent.putExtra("Article_ID", actionID3);
				intent.putExtra("Class_Name", news_text.getText().toString());
				break;
			}
			if (intent != null)
				startActivity(intent);
		}

	};

	@Override
	public void onPause() {
		super.onPause();
		// Auto-scroll is restarted by a touch (move or up) or by the next onActivityCreated.
		mPosterPager.stopAutoScroll();
	}

	@Override
	public void onDestroyView() {
		super.onDestroy();
		if (bitMap != null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
		// Cancelling the timer stops a pending six-second task from touching the destroyed view.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Removing both runnables ends the 500 ms polling loops. The handler itself stays, for
		// onActivityCreated starts them again when the view is created anew.
		handler.removeCallbacks(firstPublishRunnable);
		handler.removeCallbacks(hotGameRunnable);
		// Passing null also drops any pending no-network message.
		handler.removeCallbacksAndMessages(null);
		// Only asks the runtime to collect garbage; it does not force collection.
		System.gc();
		LogUtil.i("------onDestroyView------");

	}

}
