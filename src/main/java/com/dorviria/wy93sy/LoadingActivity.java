/*
 * Shows a splash image for two seconds, then opens either the guide or MainActivity depending on
 * the stored loading_images flag. On a launch where that flag is not 1, it posts a request for ad
 * images, decrypts the reply, and fills the static mlist with ImageViews that GuidesActivity
 * copies. The timer does not wait for the request, so the guide gets only the views added before
 * it fires. It also sets up analytics and push, and wipes LoadConfigImpl.targetPath until the
 * "first" flag is 1.
 */
package com.dorviria.wy93sy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.aylgamebox.MainActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadConfigImpl;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HttpBizBase;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.DataCleanManager;
import net.sourceforge.mirenor.LogUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadingActivity extends Activity{
	private List<String> bitList;
	/**
	 * Recreated empty in each onCreate and filled from the request callback. GuidesActivity reads
	 * it once in initViews.
	 */
	public static List<ImageView> mlist;
	/**
	 * Kept in a field so onDestroy can recycle the splash bitmap.
	 */
	private Bitmap bitmap=null;
	private int loading_images;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		AnalyticsConfig.setChannel(HttpBizBase.uName);
		PushAgent.getInstance(this).onAppStart();
		PushAgent.getInstance(this).enable();
		AnalyticsConfig.enableEncrypt(true);
		bitList=new ArrayList<String>();
		mlist=new ArrayList<ImageView>();
		bitmap = ReadBitmap.readBitMap(this, R.mipmap.loadings);
	    findViewById(R.id.loading_relativeLayout).setBackgroundDrawable(new BitmapDrawable(bitmap));
	    loading_images=PreferencesUtils.getInt(this,"loading_images");
	    if(loading_images!=1){
	    	getGuidesPhotos();
	    }
	    int first=PreferencesUtils.getInt(getApplicationContext(), "first");
		if(first!=1){//清除本地缓存数据，直到设置了 "first" 标记
			DataCleanManager.RecursionDeleteFile(new File(LoadConfigImpl.targetPath));
		}
	    LoadConfigImpl.LoadSourceInfo(this);
	    Timer timer = new Timer();
		// The task runs on the timer's background thread after 2000 ms. It uses loading_images as
		// read in onCreate, not any later value.
		timer.schedule(new TimerTask() {
		       @Override
		       public void run() {
		    	   if(loading_images==1){
		    			  startActivity(new Intent(LoadingActivity.this,MainActivity.class));
		    			  finish();
		    	   }else{
		    			  // Set before opening the guide, so later launches skip both the image
		    			  // request and the guide.
		    			  PreferencesUtils.putInt(LoadingActivity.this,"loading_images",1);
		    			  startActivity(new Intent(LoadingActivity.this,GuidesActivity.class));
		    			  finish();
		    	   }
		       }
		}, 2000);
	}
  private void getGuidesPhotos() {
	  HttpUtils httpGet = new HttpUtils();
	  httpGet.send(HttpRequest.HttpMethod.POST, HttpManager.Ads, UserCenterHttpBiz.Ads("FirstLoading", this), new RequestCallBack<String>() {
		@Override
		public void onFailure(HttpException error, String msg) {
			 // Only logs; mlist stays empty and the guide opens with no pages.
			 LogUtil.e("============"+"网络连接失败2"+"===！");
		}
		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			try {
				    String result= responseInfo.result;
				    // A failure here, in parsing, or from a missing key jumps to the catch below.
				    // Views added before the throw stay in mlist.
				    result = AESCode.decrypt(result, "YOUR_AES_KEY", "YOUR_AES_IV");
				    JSONObject jo=new JSONObject(result);
				    int status=jo.getInt("Status");
				    // Any other status adds nothing, leaving the guide empty.
				    if(status==1){
				    	 JSONArray ja=jo.getJSONArray("AdsList");
				    	 for (int i = 0; i < ja.length(); i++) {
				    		 JSONObject jaob=ja.getJSONObject(i);
				    		 bitList.add(jaob.getString("Img"));
						 }
				    	 for (int i = 0; i < bitList.size(); i++) {
							
						      ImageView mImageView=new ImageView(LoadingActivity.this);
						      mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
						      DisplayImageOptions options = new DisplayImageOptions.Builder()
				                .bitmapConfig(Bitmap.Config.RGB_565)
				                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				                .cacheInMemory(false)
				                .cacheOnDisc(false).build();
						      // Loading is asynchronous and these options turn off memory and disk
						      // caching, so each view is added to mlist at once and receives its
						      // image later.
						      ImageLoader.getInstance().displayImage(bitList.get(i), mImageView, options);
							  mlist.add(mImageView);
				         }
				  }
		    } catch (Exception e) {
			      e.printStackTrace();
		    }
		}
    });
 }
  @Override
  public void onResume(){
	  super.onResume();
	  MobclickAgent.onResume(this);
  }
  @Override
  public void onPause() {
	  super.onPause();
	  MobclickAgent.onPause(this);
  }
  @Override
  protected void onDestroy() {
	  super.onDestroy();
	  // Guarded so that a bitmap already recycled is not recycled twice.
	  if(!bitmap.isRecycled()){
		bitmap.recycle();
		bitmap=null;
		System.gc();
	   }
  }
  
}
