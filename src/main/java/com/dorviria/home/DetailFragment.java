/*
 * Shows one game's detail page. onActivityCreated reads the game id from the arguments of the
 * fragment tagged "DATA", shows a loading dialog, starts a 6-second timer and sends one POST
 * request; the decrypted JSON reply fills the text fields, the video and image thumbnails, three
 * comments and a related-games grid. The shared isclose flag makes sure the dialog is closed only
 * once, by either the timer or the response; when the timer closes it first, handler paints a
 * no-network background on a layer that, when tapped, calls onrefresh to send the request again. A
 * repeating runnable copies download state from the download manager into the first three grid
 * cells, and onDestroy stops the timer and that runnable.
 */
package com.dorviria.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dorviria.adapter.LikenessAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.DownloadInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends BaseFragment {
	public View view;
	private Context mContext;
	private LinearLayout imageListLayout;
	private TextView game_type,game_introduced,game_characteristic,game_refresh_time;
	private LinearLayout wonderful_review,game_detial_nonet_layout;
	private TextView nickname1,nickname2,nickname3;
	private TextView review_num1,review_num2, review_num3,review_content1,review_content2,review_content3;
	/**
	 * Large-image URLs handed whole to ShowImageActivity: the oImg of each video is inserted at
	 * the front and the oImg of each image is appended at the end.
	 */
	private ArrayList<String> bitMapList;
	/**
	 * Set to true by the first video read and never set back to false, not even by a refresh.
	 */
	private boolean hasVideo;
	private int gameid;
	/**
	 * The no-network background loaded by handler; it is recycled in onDestroy.
	 */
	private Bitmap bitMap=null;
	private DisplayImageOptions options;
    private Timer timer;
    /**
     * True once the loading dialog has been dismissed by either the timer or a response; onrefresh
     * sets it back to false.
     */
    private boolean isclose=false;
	private LikenessAdapter likenessAdapter;
	/**
	 * Backing list for the related-games adapter; it is cleared only when a request runs with
	 * isClean set.
	 */
	private List<DownloadInfo> downloadInfos;
	private GridView listView;
	private DownloadManager downloadManager;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept so that network callbacks, the handler and the runnable can inflate views and start
		// activities.
		mContext=context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater
				.inflate(R.layout.detaillist_layout, container, false);
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "Android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        options= ImageDisplayImageOptions.getOptions(false);
		// initView must run first, because initEnvent attaches the listener to
		// game_detial_nonet_layout, which initView looks up.
		initView();
		initEnvent();
		return view;
	}
	@Override
	protected void initView() {
		// The manager is reused if the view is created again while the fragment instance still
		// exists.
		if(downloadManager==null){
			downloadManager=DownloadService.getDownloadManager(mContext);
		}
		// A new list on each view creation, so the adapter built later never holds entries from an
		// earlier view.
		downloadInfos=new ArrayList<DownloadInfo>();
		imageListLayout=(LinearLayout)view.findViewById(R.id.imageListLayout);
		//游戏类型
		game_type=(TextView)view.findViewById(R.id.game_type);
		//游戏介绍
		game_introduced=(TextView)view.findViewById(R.id.game_introduced);
		//游戏特征
		game_characteristic=(TextView)view.findViewById(R.id.game_characteristic);
		//游戏刷新时间
		game_refresh_time=(TextView)view.findViewById(R.id.game_refresh_time);
		//精彩点评布局
		wonderful_review=(LinearLayout)view.findViewById(R.id.wonderful_review);
		//昵称
		nickname1=(TextView)view.findViewById(R.id.nickname1);
		nickname2=(TextView)view.findViewById(R.id.nickname2);
		nickname3=(TextView)view.findViewById(R.id.nickname3);
		//已评论条数
		review_num1=(TextView)view.findViewById(R.id.review_num1);
		review_num2=(TextView)view.findViewById(R.id.review_num2);
		review_num3=(TextView)view.findViewById(R.id.review_num3);
		//评论内容
		review_content1=(TextView)view.findViewById(R.id.review_content1);
		review_content2=(TextView)view.findViewById(R.id.review_content2);
		review_content3=(TextView)view.findViewById(R.id.review_content3);
		//检测是否联网的显示图层
		game_detial_nonet_layout=(LinearLayout)view.findViewById(R.id.game_detial_nonet_layout);
		
		//猜你喜欢
		listView=(GridView)view.findViewById(R.id.likeness);
		
		//不获取焦点
		listView.setFocusable(false);
	}
	@Override
	protected void initEnvent() {
		// Only the no-network layer gets the listener, so tapping it is the single way to reload
		// by hand.
		game_detial_nonet_layout.setOnClickListener(listener);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shown before the request starts. It is closed by the timer below, by the request's
		// finally block or by its failure.
		LoadingDialog.BulidDialog().showDialog(mContext);
		// Requires a fragment tagged "DATA" with arguments; if it is absent, findFragmentByTag
		// returns null and this line throws.
		gameid=getFragmentManager().findFragmentByTag("DATA").getArguments().getInt("gameid");
		//弹框消失时间
		if(timer==null){
			timer=new Timer();
		}
		// The task runs on the Timer's own thread, so it asks for the background change through
		// message 0 on handler instead of touching the views itself.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// If the response has already set isclose, the timeout does nothing and no
				// no-network background appears.
				if(isclose==false){
					LoadingDialog.BulidDialog().dismiss();
					isclose=true;
					handler.sendEmptyMessage(0);
				}
			}
		}, 6*1000);
		// The request is asynchronous; the runnable starts polling download state while it is
		// still pending.
		GameDetailMain(gameid,false);
		new Thread(runnable).start();

	}
	/**
	 * Posts the "GameDetailMain" request for Game_ID to HttpManager.UI and fills the page from the
	 * reply; isClean is true only when called from onrefresh, where it empties the lists before
	 * new data goes into them.
	 */
	private void GameDetailMain(int Game_ID ,final boolean isClean) {
			  HttpUtils httpUtils=new HttpUtils();
		      httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.UI, HomeHttpBiz.UI("GameDetailMain", -1,Game_ID, -1, "", mContext), new RequestCallBack<String>() {
				  @Override
				  public void onFailure(HttpException error, String msg) {
					  // Dismissed before the isAdded check, so the dialog closes even after the
					  // fragment has left its activity; isclose stays unchanged.
					  LoadingDialog.BulidDialog().dismiss();
					  // getResources needs an attached fragment, so a late failure returns here
					  // without logging.
					  if (!isAdded()) {
						  return;
					  }
					  LogUtil.e(getResources().getString(R.string.netErr));
				  }
				  @Override
				  public void onSuccess(ResponseInfo<String> responseInfo) {
				  // A reply that arrives after the fragment was removed is ignored, so no views or
				  // resources are touched.
				  if (!isAdded()) {
					  return;
				  }
				  try {
					    // The reply body is AES-encrypted text; it is decrypted with a fixed key
					    // and IV before JSON parsing.
					    String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
					    LogUtil.d("游戏详情"+decodeStr);
						JSONObject jsonObject=new JSONObject(decodeStr);
						// getInt throws JSONException if "Status" is missing; the catch prints it
						// and the finally block still closes the dialog.
						int status=jsonObject.getInt("Status");
						// A fresh list for every response, which ShowImageActivity receives by
						// value through the intent.
						bitMapList=new ArrayList<String>();
						if(status==1){
							DownloadInfo downloadInfo;
							if(downloadInfos!=null&&isClean){
								downloadInfos.clear();
							}
							JSONObject gameDtailObject=jsonObject.getJSONObject("GameDetail");
							//添加游戏类型
							game_type.setText("游戏类型："+gameDtailObject.getString("Class_Name"));
							//添加游戏介绍
							game_introduced.setText(gameDtailObject.getString("Info"));
							//添加游戏特征
							game_characteristic.setText("游戏特征："+gameDtailObject.getString("Array_FeatureName"));
							//添加刷新时间
							game_refresh_time.setText(gameDtailObject.getString("UpdateDateTime"));
							//添加游戏视频的数据
				            JSONArray videos_jsonArray=jsonObject.getJSONArray("VideoList");
				            if(bitMapList!=null&&isClean){
				            	bitMapList.clear();
				            }
				            if(videos_jsonArray.length()>0){
				            	for(int i=0;i<videos_jsonArray.length();i++){
				            		JSONObject video_Object=videos_jsonArray.getJSONObject(i);
					            	 // Each video gets its own inflated layout with a thumbnail
					            	 // from sImg.
					            	 final RelativeLayout layout=(RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.videosimg_list, null);
									 ImageView video_imageView=(ImageView) layout.findViewById(R.id.videoimage_lists);
									 //加载图片资源
									 ImageLoader.getInstance()
			 		                 .displayImage(video_Object.getString("sImg"),video_imageView);
									 //获取大图资源的URL在定义一个集合bitMapList中  为了等下点击小图时跳转到大图的界面  增加相应的图片资源
						             String path=video_Object.getString("oImg");
						             // Inserting at 0 reverses video order: videos A then B and
						             // images X then Y give the list [B, A, X, Y].
						             bitMapList.add(0,path);
						             hasVideo=true;
						             // A final copy, so each thumbnail's listener plays its own
						             // video URL.
						             final String uriString=video_Object.getString("Video");
						             //点击跳转到视频播放界面
						             video_imageView.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												 Intent intent=new Intent(mContext,VideoActivity.class);
												 intent.putExtra("uriString", uriString);
												 startActivity(intent);
											}
									  });
						             //填充到相应的图层中去
						             imageListLayout.addView(layout);
					            }
				            }
				            //添加游戏宝典的数据
				            JSONArray image_jsonArray=jsonObject.getJSONArray("ImageList");
				            if(image_jsonArray.length()>0){
					            for(int j=0;j<image_jsonArray.length();j++){
									 ImageView imageView=new ImageView(mContext);
									 // Each image is 100 dp wide and fills the row height.
									 LinearLayout.LayoutParams params  = new LinearLayout.LayoutParams(Util.dip2px(100, getActivity()), ViewGroup.LayoutParams.MATCH_PARENT);  
									 imageView.setLayoutParams(params);  
									 // params is the same object the view already holds, so a
									 // margin set after setLayoutParams still takes effect at
									 // layout, giving a 2 dp gap on the left.
									 params.setMargins(Util.dip2px(2, getActivity()),0, 0, 0); 
									 //加载图片资源
									 ImageLoader.getInstance()
								    .displayImage(image_jsonArray.getJSONObject(j).getString("sImg"), imageView);
									 //获取大图资源的URL在定义一个集合bitMapList中  为了等下点击小图时跳转到大图的界面  只增加到集合的尾部
									 String path=image_jsonArray.getJSONObject(j).getString("oImg");
									 bitMapList.add(path);
									 // A final copy of the loop index, used by the click listener
									 // below.
									 final int i=j;
									 imageView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											 Intent intent=new Intent(mContext,ShowImageActivity.class);
											 int num;
											 //当视频资源大于0时， 
											 if(hasVideo){
											   // hasVideo is true once any video was read, and video
											   // large images were put at the front of bitMapList,
											   // so the image index is shifted by the number of
											   // videos. With two videos, image j=0 opens clickID 2,
											   // which is bitMapList[2], that image's own oImg.
											   num=i+videos_jsonArray.length();
											 }else{
											   num=i;
											 }
											 intent.putExtra("clickID", num);
											 intent.putStringArrayListExtra("bitMapList", bitMapList);
											 startActivity(intent);
										}
									 });
						             //填充到相应的图层中去
									 imageListLayout.addView(imageView);
								}
				            }
		             
				            //添加精彩点评的数据
				            JSONArray jsonArray=jsonObject.getJSONArray("CommentList");
				            // The comment block is filled only when exactly three comments arrive;
				            // any other count, including zero, hides it entirely.
				            if(jsonArray.length()==3){
					            for(int j=0;j<jsonArray.length();j++){
									JSONObject object=jsonArray.getJSONObject(j);
									if(j==0){
										nickname1.setText(object.getString("User_Name"));
										review_num1.setText(object.getString("SupportNum")+"已评论");
										review_content1.setText(object.getString("Content"));
									}
									if(j==1){
										nickname2.setText(object.getString("User_Name"));
										review_content2.setText(object.getString("Content"));
										review_num2.setText(object.getString("SupportNum")+"已评论");
									}
									if(j==2){
										nickname3.setText(object.getString("User_Name"));
										review_num3.setText(object.getString("SupportNum")+"已评论");
										review_content3.setText(object.getString("Content"));
									}
						         }
				            }else{
				            	wonderful_review.setVisibility(View.GONE);
				            }
				            
							//添加猜你喜欢的数据
				            JSONArray gameRelListArray=jsonObject.getJSONArray("GameRelList");
				            // Related games go into the adapter's list in reply order; a missing
				            // key throws, which skips both the adapter update and the hiding of
				            // the no-network layer.
				            if(downloadInfos!=null&&isClean){
				            	downloadInfos.clear();
							}
							for(int j=0;j<gameRelListArray.length();j++){
								JSONObject object=gameRelListArray.getJSONObject(j);
								 downloadInfo=new DownloadInfo();
								 downloadInfo.setGameName(object.getString("Name"));
								 downloadInfo.setGameIconUrl(object.getString("Icon"));
								 downloadInfo.setGameDownUrl(object.getString("DownUrl"));
								 downloadInfo.setGameId(object.getInt("ID"));
								 downloadInfo.setGameContent(object.getString("NavInfo"));
								 downloadInfo.setGameSize(object.getString("FileSize"));
								 downloadInfo.setGameType(object.getString("Class_Name"));
								 downloadInfo.setGrade(object.getDouble("Grade"));
								 downloadInfo.setDownNum(object.getInt("DownNum"));
								 downloadInfo.setIsGift(object.getBoolean("IsGift"));
								 downloadInfo.setPackageName(object.getString("PackageName"));
							     downloadInfos.add(downloadInfo);
							}
							// A new adapter each time, bound to the same downloadInfos list.
							likenessAdapter = new LikenessAdapter(mContext,options, downloadInfos);
							listView.setAdapter(likenessAdapter);
						}
						// Reached for any Status value, but only when every JSON read above
						// succeeded.
						game_detial_nonet_layout.setVisibility(View.GONE);
						 
				  } catch (JSONException e) {
					  e.printStackTrace();
				  } finally{
						// Closes the dialog only if the timer has not already done so; this also
						// completes a refresh, because onrefresh resets isclose.
						if(isclose==false){
							LoadingDialog.BulidDialog().dismiss();
							isclose=true;
						}
			    }
			}
	      });
   }
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 加载超时后显示无网络背景图
	 */
	private Handler handler=new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is sent only by the timeout task.
			switch (msg.what) {
			case 0:
				// A new bitmap is decoded for each timeout message and then set as the layer's
				// background.
				bitMap=ReadBitmap.readBitMap(mContext, R.mipmap.nonet);
				game_detial_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
				break;
			}
		};
	};
	private View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching on the id lets this single listener serve more views later; only the
			// no-network layer is handled now.
			switch (v.getId()) {
			case R.id.game_detial_nonet_layout:
				onrefresh();
				break;
			}
		}
	};
	@Override
	protected void onrefresh() {
		// Shows the dialog and clears isclose, so the response's finally block dismisses it again.
		LoadingDialog.BulidDialog().showDialog(mContext);
		isclose=false;
		// isClean true empties downloadInfos before the related games are read again.
		GameDetailMain(gameid,true);
	};
	/**
	 * 监听下载进度，每500毫秒刷新一次
	 */
	private Runnable runnable=new Runnable() {
		@Override
		public void run() {
			    // With no downloads in the manager, nothing is updated, but the runnable is still
			    // posted again below.
			    List<DownloadInfos> downloadInfoList=downloadManager.getDownloadInfoList();
			    if(downloadInfoList!=null&&downloadInfoList.size()>0){
			    	 // Only the first three children of the grid are checked; getChildAt indexes
			    	 // the cells currently laid out.
			    	 for (int i = 0; i < 3; i++) {
				         try {
				        	 // Any exception for a cell, such as a tag of another type, is
				        	 // printed, and the loop moves on to the next cell.
				        	 if(listView.getChildAt(i)!=null){
							    View view = listView.getChildAt(i);
								if(view.getTag()!=null){
									LikenessAdapter.FirstHoldler firstHoldler = (LikenessAdapter.FirstHoldler) view.getTag();
									     String vhName=firstHoldler.gameName.getText().toString();
									 	 for(int j=0;j<downloadInfoList.size();j++){
									 		DownloadInfos info=downloadInfoList.get(j);
								 			long size = info.getFileLength();
								            long lastReadedSize = info.getProgress();
								         // A download is matched to a cell when its file name
								         // equals the game name shown in that cell.
								         if(vhName.equals(info.getFileName())){
											 // A matching cell swaps its download button for the
											 // state text and the progress bar.
											 firstHoldler.download_state.setVisibility(View.VISIBLE);
												 firstHoldler.hotgame_ProgressBar.setVisibility(View.VISIBLE);
												 firstHoldler.downloadBtn.setVisibility(View.GONE);
										 HttpHandler.State state = info.getState();
			                             // Waiting, started and loading show the pause label;
			                             // cancelled shows continue; failure shows retry; success
			                             // shows open or install.
			                             switch (state) {
			                                    case WAITING:
			                                    	 firstHoldler.download_state.setTextColor(Color.parseColor("#00a1ef"));
			                                    	 firstHoldler.download_state.setText("暂停");
			                                         break;
			                                    case STARTED:
			        	                             firstHoldler.download_state.setText("暂停");
			        	                             firstHoldler.download_state.setTextColor(Color.parseColor("#00a1ef"));
			        	                             // Integer percent computed in long: 500,000 of
			        	                             // 2,000,000 bytes gives 100*500000/2000000 = 25, and
			        	                             // a length of 0 gives 0 instead of dividing by zero.
			        	                             firstHoldler.hotgame_ProgressBar.setProgress((int) (size == 0? 0: 100 * lastReadedSize / size));
			                                 	     firstHoldler.hotgame_ProgressBar.setMax(100);
						                             break;
			                                    case LOADING:
			                                    	 firstHoldler.download_state .setText("暂停");
			                                    	 firstHoldler.download_state.setTextColor(Color.parseColor("#00a1ef"));
			                                    	 firstHoldler.hotgame_ProgressBar.setProgress((int) (size == 0? 0: 100 * lastReadedSize / size));
			                                    	 firstHoldler.hotgame_ProgressBar.setMax(100);
		                                              break;
								                case CANCELLED:
			                                    	 firstHoldler.download_state .setText("继续");
			                                    	 firstHoldler.download_state.setTextColor(Color.parseColor("#00a1ef"));
					                                  break;
			                                    case FAILURE:
			                                    	 firstHoldler.download_state .setText("重试");
			                                    	 firstHoldler.download_state.setTextColor(Color.parseColor("#00a1ef"));
			                                    	 break;
			                                    case SUCCESS:
										        	 firstHoldler.download_state.setTextColor(Color.parseColor("#FFFFFF"));
											         // The label depends on whether
											         // GameOpenTools.IsInstall reports the download's
											         // package as present.
											         if (GameOpenTools.IsInstall(info.getPackageName(), mContext)) {	
			                                             firstHoldler.download_state.setText("打开");	
			                                         } else	{
			                                             firstHoldler.download_state.setText("安装");	
			                                         }
											         // A finished download usually reports its full
											         // length, which shows as 100.
											         firstHoldler.hotgame_ProgressBar.setProgress((int) (size == 0? 0: 100 * lastReadedSize / size));
				                                     firstHoldler.hotgame_ProgressBar.setMax(100);
				                                     break;
			                                    default:
			                                    	 break;
									            }
										 }
									        }
								      }
						           }
				           } catch (Exception e) {
				                   e.printStackTrace();
				           }
				      }
			     }
				 // Reposts itself every 500 ms for as long as the fragment lives. The first run is
				 // on the thread started in onActivityCreated and later runs are on handler's
				 // looper. onDestroy removes it.
				 handler.postDelayed(this,Constants.RUNNABLE_TIME);
		       }
          };
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling drops the pending timeout task, so it cannot dismiss the dialog or post to
		// handler after destroy.
		if (timer != null) {
			timer.cancel();
		}
		// Frees the no-network background bitmap that handler loaded on timeout.
		if(bitMap!=null&&!bitMap.isRecycled()){
			bitMap.recycle();
			bitMap=null;
			// Only asks the VM to collect; it does not force immediate reclamation.
			System.gc();
		}
		// Callbacks must be removed before handler is set to null, or the next post from
		// runnable would have no handler to reach.
		handler.removeCallbacks(runnable);
		handler=null;
	}
}
