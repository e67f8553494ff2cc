/*
 * Shows one game's detail screen: a header filled from an encrypted detail request, four tabs of
 * fragments, and a download control tied to the shared download manager. onCreate builds the
 * views, opens the detail tab, requests the details and arms a six-second timer. Whichever of the
 * timer and a successful response first finds isclose false closes the loading dialog; if the
 * timer wins, it swaps in a tappable no-network header that re-requests. A repeating runnable
 * polls the download list, matching entries to this game by name, to drive the progress bar and
 * state label, and taps on the bar pause, resume, install or open by that same state.
 */
package com.dorviria.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadRequestCallBack;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailsActivity extends BaseFragmentActivity{
		/**
		 * Set true once the poller finds a download whose file name matches the game; nothing here
		 * sets it back to false.
		 */
		private boolean isDownLoading = false;
		/**
		 * Header background decoded in initViews and recycled in onDestroy, which expects it to be
		 * non-null.
		 */
		private Bitmap bitMap = null;
		/**
		 * Decoded only when the timeout fires, so it can still be null at onDestroy.
		 */
		private Bitmap noNetBitMap = null;
		private Timer timer = null;
		/**
		 * Shared by the timer thread, the response callback and onrefresh; true means the loading
		 * dialog for the current request has already been dismissed, so the other path must not
		 * act again.
		 */
		private boolean isclose = false;
	//headerView
	private RelativeLayout game_details_head,game_details_top_head,details_download_layout;
	//详情、礼包、评价、相关页面切换
	private FragmentManager fm;
	private ImageView back,gameIcon;
	private TextView detail_text,gift_text,evaluate_text,about_text;
	private View detail_line,gift_line,evaluate_line,about_line;
	private DetailFragment detailFragment;
	private GiftFragment giftFragment;
	private EvaluateFragment evaluateFragment;
	private CorrelationFragment correlationFragment;
	/**
	 * Comes from the launching intent (0 when the extra is absent) and is passed to the detail
	 * request and to every tab fragment.
	 */
	private int gameid;
	/**
	 * Both stay null until a successful detail response; gameName is what taps on the progress bar
	 * match download entries against.
	 */
	private String gameName,icon;
	private String PackageName;
	//详情数据
	private TextView game_name,game_size,download_num,download_state;
	private RatingBar ratingBar;
	/**
	 * Built once when the activity is constructed, so every download this instance starts uses the
	 * same timestamped file path.
	 */
	private String download_url,target = "/sdcard/xUtils/"+System.currentTimeMillis()+"sjzs.apk";
	private DownloadManager downloadManager;
	private ProgressBar detail_game_ProgressBar;
	private Button details_download_btn;
	/**
	 * Replaced by the poller on each pass; the progress-bar click reads whatever list the last
	 * pass stored.
	 */
	private List<DownloadInfos> downloadInfos;
	private LinearLayout LinearLayout2,LinearLayout3;
	/**
	 * Bound to the looper of the thread that constructs the activity; what 0 is the timeout
	 * signal, and the poller reposts itself here.
	 */
	private Handler handler = new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Hides the detail header and shows the no-network header, whose click handler
				// calls onrefresh to retry.
				game_details_head.setVisibility(View.INVISIBLE);
				game_details_top_head.setVisibility(View.VISIBLE);
				noNetBitMap = ReadBitmap.readBitMap(GameDetailsActivity.this,R.mipmap.nonet);
				game_details_top_head.setBackgroundDrawable(new BitmapDrawable(noNetBitMap));
				break;

			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_details);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		gameid = getIntent().getIntExtra("gameid", 0);
		//设置监听
		initEnvent();
		//初始化默认页面
		showFragment(1);
		//加载游戏详情显示在HeadView上
		getGameDetail(gameid);
		//如果6秒钟加载不出来就显示没有网络
		if (timer == null) {
			timer = new Timer();
		}
		// After 6000 ms, if no response has closed the dialog yet, closes it and posts message 0
		// so the view change happens on the handler's thread rather than the timer thread.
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
		// Header, download bar and both info rows stay hidden until a detail response reports
		// success; the poller thread is started right after this so download state is shown as
		// soon as possible.
		game_details_head.setVisibility(View.INVISIBLE);
		details_download_layout.setVisibility(View.GONE);
		LinearLayout2.setVisibility(View.GONE);
		LinearLayout3.setVisibility(View.GONE);
		// 开线程去更新下载进度和状态
		new Thread(runnable).start();
	}
	@Override
	protected void initViews() {
		// The manager comes from DownloadService, so download entries and their states are shared
		// with the rest of the app, not owned by this screen.
		downloadManager = DownloadService.getDownloadManager(this);
		fm = getSupportFragmentManager();
		((TextView)findViewById(R.id.title_name)).setText("游戏详情");
		back = (ImageView)findViewById(R.id.back);
		detail_text  = (TextView)findViewById(R.id.detail_text);
		gift_text  = (TextView)findViewById(R.id.gift_text);
		evaluate_text  = (TextView)findViewById(R.id.evaluate_text);
		about_text  = (TextView)findViewById(R.id.about_text);
		detail_line = findViewById(R.id.detail_change_line1);
		gift_line = findViewById(R.id.detail_change_line2);
		evaluate_line = findViewById(R.id.detail_change_line3);
		about_line = findViewById(R.id.detail_change_line4);
		gameIcon = (ImageView)findViewById(R.id.game_icon);
		game_name  = (TextView)findViewById(R.id.game_names);
		ratingBar = (RatingBar)findViewById(R.id.detail_ratingBar);
		game_size = (TextView)findViewById(R.id.detail_game_size);
		download_num = (TextView)findViewById(R.id.detail_game_downloadnum);
		detail_game_ProgressBar = (ProgressBar)findViewById(R.id.detail_game_ProgressBar);
		details_download_btn = (Button)findViewById(R.id.details_download_btn);
		download_state = (TextView)findViewById(R.id.download_states);
		game_details_head = (RelativeLayout)findViewById(R.id.game_details_head);
		game_details_top_head = (RelativeLayout)findViewById(R.id.game_details_top_head);
		details_download_layout = (RelativeLayout)findViewById(R.id.details_download_layout);
		LinearLayout2 = (LinearLayout)findViewById(R.id.LinearLayout2);
		LinearLayout3 = (LinearLayout)findViewById(R.id.LinearLayout3);
		bitMap = ReadBitmap.readBitMap(this,R.mipmap.gamedetail_headbg);
		game_details_head.setBackgroundDrawable(new BitmapDrawable(bitMap));
	}
	@Override
	protected void initEnvent() {
		back.setOnClickListener(listener);
		detail_text.setOnClickListener(listener);
		gift_text.setOnClickListener(listener);
		evaluate_text.setOnClickListener(listener);
		about_text.setOnClickListener(listener);
		details_download_btn.setOnClickListener(listener);
		detail_game_ProgressBar.setOnClickListener(listener);
		game_details_top_head.setOnClickListener(listener);
	}
	
	
	/**
	 * Tab clicks set underline and colour first, then switch the fragment; the download button and
	 * progress bar each branch on install and download state.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.detail_text:
				setBackGround(View.VISIBLE,View.GONE,View.GONE,View.GONE,
						Color.parseColor("#00a1ef"),Color.parseColor("#252525"),Color.parseColor("#252525"),Color.parseColor("#252525"));
				showFragment(1);
				break;
			case R.id.gift_text:
				setBackGround(View.GONE,View.VISIBLE,View.GONE,View.GONE,
						Color.parseColor("#252525"),Color.parseColor("#00a1ef"),Color.parseColor("#252525"),Color.parseColor("#252525"));
				showFragment(2);
				break;
			case R.id.evaluate_text:
				setBackGround(View.GONE,View.GONE,View.VISIBLE,View.GONE,
						Color.parseColor("#252525"),Color.parseColor("#252525"),Color.parseColor("#00a1ef"),Color.parseColor("#252525"));
				showFragment(3);
				break;
			case R.id.about_text:
				setBackGround(View.GONE,View.GONE,View.GONE,View.VISIBLE,
						Color.parseColor("#252525"),Color.parseColor("#252525"),Color.parseColor("#252525"),Color.parseColor("#00a1ef"));
				showFragment(4);
				break;
				
			case R.id.details_download_btn:
				//如果用户登录，可以下载；否则跳转到登陆界面
				int Users_ID = PreferencesUtils.getInt(GameDetailsActivity.this, "User_ID");
				// A stored User_ID above 0 counts as logged in; otherwise an installed game can
				// still be opened, but a download sends the user to the login screen instead.
				if (Users_ID>0) {
					//判断游戏是否安装，如果安装了就打开，未安装则下载
					if (GameOpenTools.IsInstall(PackageName, GameDetailsActivity.this)) {
						GameOpenTools.openGame(PackageName, GameDetailsActivity.this);
					}else {
						try {
							// Queues the APK under the game's name and the fixed target path; a
							// DbException is only printed, and the download-count update after it
							// runs either way.
							downloadManager.addNewDownload(icon,download_url, PackageName,
								game_name.getText().toString(),target, true, true,
								new DownloadRequestCallBack());
						} catch (DbException e) {
							e.printStackTrace();
						}
						// 下载次数++
						GameDownLoadUpdate.GameDownLoadUpdate(gameid, GameDetailsActivity.this);
						
					}
				}else {
					//判断游戏是否安装，如果安装了就打开，未安装则跳转到登陆界面
					if (GameOpenTools.IsInstall(PackageName, GameDetailsActivity.this)) {
						GameOpenTools.openGame(PackageName, GameDetailsActivity.this);
					}else {
						startActivity(new Intent(GameDetailsActivity.this, LoginActivity.class));
					}
				}
				break;
			case R.id.detail_game_ProgressBar:
				// Scans every entry and acts on each whose file name equals gameName, the same
				// name the poller matches through the title view.
				for (int j = 0; j < downloadInfos.size(); j++) {
					DownloadInfos downloadInfo = downloadInfos.get(j);
					if (downloadInfo.getFileName().equals(gameName)) {
							HttpHandler.State state = downloadInfo.getState();
							LogUtil.d("下载的状态为："+state);
							// WAITING and STARTED fall through into LOADING, so tapping in any of
							// the three sets the label and stops the download.
							switch (state) {
							case WAITING:
								download_state.setText("暂停");
							case STARTED:
								download_state.setText("暂停");
							case LOADING:
								// 正在下载时点击则暂停下载
								download_state.setText("暂停");
								try {
									downloadManager.stopDownload(downloadInfo);
								} catch (DbException e) {
									e.printStackTrace();
									LogUtils.e(e.getMessage(), e);
								}
								break;
							// CANCELLED falls through into FAILURE, so a paused or failed download
							// is resumed with a fresh callback.
							case CANCELLED:
								download_state.setText("继续");
							case FAILURE:
								
								// 已暂停或失败时点击则恢复下载
								try {
									downloadManager.resumeDownload(downloadInfo, new DownloadRequestCallBack());
								} catch (DbException e) {
									LogUtils.e(e.getMessage(), e);
								}
							
								break;
							// A finished download opens the game if its package is installed;
							// otherwise the saved file is handed to the system installer.
							case SUCCESS:
								if (GameOpenTools.IsInstall(PackageName, GameDetailsActivity.this)) {
									GameOpenTools.openGame(PackageName, GameDetailsActivity.this);
								}else {
									File file = new File(downloadInfo.getFileSavePath());
									Uri uri = Uri.fromFile(file);
									// ACTION_VIEW with the APK MIME type makes the platform offer
									// to install the file at its saved path.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(uri,
											"application/vnd.android.package-archive");
									startActivity(intent);
								}
								break;
							default:
								break;
							}
					}
				}
				break;
			// Only reachable while the no-network header is showing, because a successful response
			// hides it.
			case R.id.game_details_top_head:
				onrefresh();
				break;
			}
		}
	};
	/**
	 * Its first pass runs on the thread started in onCreate; each pass then reposts itself to
	 * handler after Constants.RUNNABLE_TIME, so later passes run on the handler's looper until
	 * onDestroy removes it.
	 */
	private Runnable runnable = new Runnable() {
		
			@Override
			public void run() {
				downloadInfos = downloadManager.getDownloadInfoList();
				if (downloadInfos != null) {
					for (int i = 0; i < downloadInfos.size(); i++) {
						
						DownloadInfos downloadInfo = downloadInfos.get(i);
						long fileLength = downloadInfo.getFileLength();
						long progress = downloadInfo.getProgress();
						// Entries are tied to this game by comparing the download's file name with
						// the name shown in the header.
						if (downloadInfo.getFileName().equals(game_name.getText().toString())) {
							isDownLoading = true;
							// Percentage in whole numbers: 2,500,000 of 10,000,000 bytes gives
							// 2,500,000 * 100 / 10,000,000 = 25; a zero length yields 0 instead of
							// dividing by zero.
							int pro = (int) (fileLength == 0 ? 0 : progress
									* 100 / fileLength);
							detail_game_ProgressBar.setProgress(pro);
							detail_game_ProgressBar.setMax(100);
							
							if (isDownLoading) {
								detail_game_ProgressBar.setVisibility(View.VISIBLE);
								details_download_btn.setVisibility(View.GONE);
							} else {
								detail_game_ProgressBar.setVisibility(View.GONE);
								details_download_btn.setVisibility(View.VISIBLE);
							}
							HttpHandler.State state = downloadInfo.getState();
							switch (state) {
							// WAITING falls into STARTED, so both show the same label; each state
							// maps to exactly one label.
							case WAITING:
								download_state.setText("暂停");
							case STARTED:
								download_state.setText("暂停");
								break;
							case LOADING:
								download_state.setText("暂停");
								break;
							case CANCELLED:
								download_state.setText("继续");
								break;
							case FAILURE:
									download_state.setText("重试");
								break;
							case SUCCESS:
								// On success the label turns white and reads open or install
								// depending on whether the package is installed now, checked again
								// on every pass.
								download_state.setTextColor(ContextCompat.getColor(GameDetailsActivity.this,  R.color.white));
								if (GameOpenTools.IsInstall(PackageName, GameDetailsActivity.this)) {
									download_state.setText("打开");
								}else {
									download_state.setText("安装");
								}
								break;
							default:
								break;
							}
						}
					}
				}
				handler.postDelayed(this, Constants.RUNNABLE_TIME);
		}
	};

	// 界面重建时恢复的页面在这里取回，不再重复添加
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof DetailFragment) {
			detailFragment = (DetailFragment) fragment;
		} else if (fragment instanceof GiftFragment) {
			giftFragment = (GiftFragment) fragment;
		} else if (fragment instanceof EvaluateFragment) {
			evaluateFragment = (EvaluateFragment) fragment;
		} else if (fragment instanceof CorrelationFragment) {
			correlationFragment = (CorrelationFragment) fragment;
		}
	}

	//点击切换到下一个页面被调用
		public void showFragment(int index) {
			// Every existing tab is hidden first, then the chosen one is shown, or created with
			// gameid in its arguments and added if it does not exist yet.
			FragmentTransaction ft = fm.beginTransaction();
			hideFragments(ft);
			Bundle bundle = new Bundle();
			bundle.putInt("gameid", gameid);
			switch (index) {
			case 1:
				if (detailFragment != null) {
					ft.show(detailFragment);
				} else {
					detailFragment = new DetailFragment();
					detailFragment.setArguments(bundle);
					// All four tabs share the container and the tag "DATA", so the tag cannot tell
					// them apart; the fields above track each one.
					ft.add(R.id.gamedetail_content3, detailFragment, "DATA");
				}
				break;
			case 2:
				if (giftFragment != null) {
					ft.show(giftFragment);
				} else {
					giftFragment = new GiftFragment();
					giftFragment.setArguments(bundle);
					ft.add(R.id.gamedetail_content3, giftFragment, "DATA");

				}
				break;
			case 3:
				if (evaluateFragment != null) {
					ft.show(evaluateFragment);
				} else {
					evaluateFragment = new EvaluateFragment();
					// Only the evaluate tab gets the package name, and it takes whatever
					// PackageName holds when that tab is first created, which is null before the
					// details load.
					bundle.putString("packageName",PackageName);
					evaluateFragment.setArguments(bundle);
					ft.add(R.id.gamedetail_content3, evaluateFragment, "DATA");
				}
				break;

			case 4:
				if (correlationFragment != null) {
					ft.show(correlationFragment);
				} else {
					correlationFragment = new CorrelationFragment();
					correlationFragment.setArguments(bundle);
					ft.add(R.id.gamedetail_content3, correlationFragment, "DATA");
				}
				break;
			}
			// Committing while allowing state loss lets tab switches go through even after state
			// has been saved, at the cost of the change being dropped from that saved state.
			ft.commitAllowingStateLoss();
		}

		// 界面每次切换被调用，隐藏上一个页面，显示下一个页面
		public void hideFragments(FragmentTransaction ft) {
			// Hides each tab that has been created or restored; tabs never opened are still null
			// and are skipped.
			if (detailFragment != null) {
				ft.hide(detailFragment);
			}
			if (giftFragment != null) {
				ft.hide(giftFragment);
			}if (evaluateFragment != null) {
				ft.hide(evaluateFragment);
			}if (correlationFragment != null) {
				ft.hide(correlationFragment);
			}
		}
	@Override
    protected void onResume() {
    	super.onResume();
    }
    
    /*
     * 
     * 加载首页游戏详情*/
    private void getGameDetail(int Game_ID){
    	// Sends one POST per call; the response arrives on the callback, which fills the header
    	// fields the download button and tabs read later.
    	HttpUtils httpUtils = new HttpUtils();
    	// The request body is built by HomeHttpBiz for the "GameDetailMain" action with this
    	// game's id; the -1 and empty arguments are passed as they stand.
    	httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.UI,HomeHttpBiz.UI("GameDetailMain", -1, Game_ID, -1, "", this),new RequestCallBack<String>() {
    		@Override
    		public void onFailure(HttpException error, String message) {
    			// On failure only the dialog closes and isclose stays false, so a pending timeout
    			// can still switch to the no-network header.
    			LoadingDialog.BulidDialog().dismiss();
    		}
    		@Override
    		public void onSuccess(ResponseInfo<String> responseInfo) {
    			try {
    				// The body is decrypted before JSON parsing; a JSONException from parsing
    				// skips the view changes below, leaving the detail views hidden.
    				String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
    				System.out.println("游戏详情" + decodeStr);
    				JSONObject jsonObject = new JSONObject(decodeStr);
	    			int status = jsonObject.getInt("Status");
	    			// Only Status 1 fills the header, the name used for download matching, the URL
	    			// and the package name.
	    			if (status==1) {
	        			JSONObject gamedetail_jsonObject = jsonObject.getJSONObject("GameDetail");
	        			ImageLoader.getInstance().displayImage(gamedetail_jsonObject.getString("Icon"), gameIcon);
	        			icon = gamedetail_jsonObject.getString("Icon");
	        			game_name.setText(gamedetail_jsonObject.getString("Name"));
	        			gameName = gamedetail_jsonObject.getString("Name");
	        			// Grade arrives as a string and is parsed into the star rating.
	        			ratingBar.setRating(Float.parseFloat(gamedetail_jsonObject.getString("Grade")));
	        			game_size.setText(gamedetail_jsonObject.getString("FileSize")+"M");
	        			download_num.setText(gamedetail_jsonObject.getString("DownNum")+"个玩家已下载");
	        			download_url = gamedetail_jsonObject.getString("DownUrl");
	        			PackageName = gamedetail_jsonObject.getString("PackageName");
	        			// The button label reflects install state at load time; the click handler
	        			// checks install state again itself.
	        			if (GameOpenTools.IsInstall(PackageName, GameDetailsActivity.this)) {
            					details_download_btn.setText("打开");
            			}else {
            					details_download_btn.setText("下载游戏");
            			}
	    			}
				// Dismisses the dialog only if the timeout has not already done so, then marks it
				// closed so the timer task does nothing afterwards.
				if (!isclose) {
					LoadingDialog.BulidDialog().dismiss();
					isclose = true;
				}
    			// These views become visible for any parsed response, including one whose Status
    			// is not 1.
    			game_details_head.setVisibility(View.VISIBLE);
    			details_download_layout.setVisibility(View.VISIBLE);
    			LinearLayout2.setVisibility(View.VISIBLE);
          			LinearLayout3.setVisibility(View.VISIBLE);
          			game_details_top_head.setVisibility(View.GONE);
          			} catch (JSONException e) {
    								e.printStackTrace();
    			}
    			
    		}
		});    		
    }
    
    /**
     * Shows the dialog and clears isclose before re-requesting, so the next response's dismissal
     * path runs again.
     */
    protected void onrefresh() {
		LoadingDialog.BulidDialog().showDialog(this);
		isclose = false;
		getGameDetail(gameid);
    }
  	
  // 生命周期结束时调用，释放资源
  	@Override
  	public void onDestroy() {
  		super.onDestroy();
  		// Recycles the header bitmaps so their pixel memory is released once the screen is gone.
  		if (!bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap = null;
		}
  		if (noNetBitMap != null) {
			if (!noNetBitMap.isRecycled()) {
				noNetBitMap.recycle();
				noNetBitMap = null;
			}
		}
  		// Cancelling the timer stops a pending timeout from posting to the handler after it is
  		// cleared below.
  		if (timer != null) {
			timer.cancel();
		}
  		// Removing the poller before clearing the handler stops it from reposting itself after the
  		// screen is gone.
  		handler.removeCallbacks(runnable);
  		handler = null;
  		System.gc();
  	}
  	
  	
	/**
	 * Applies one tab's selection: four underline visibilities and four text colours in tab order;
	 * for the gift tab that is only the second underline visible and only gift_text in #00a1ef,
	 * the rest #252525.
	 */
	private void setBackGround(int disPlay1,int disPlay2,int disPlay3,int disPlay4,int color1,int color2,int color3,int color4){
		detail_line.setVisibility(disPlay1);
		gift_line.setVisibility(disPlay2);
		evaluate_line.setVisibility(disPlay3);
		about_line.setVisibility(disPlay4);
		detail_text.setTextColor(color1);
		gift_text.setTextColor(color2);
		evaluate_text.setTextColor(color3);
		about_text.setTextColor(color4);
	}
}
