/*
 * Holds app-wide constant values and static helpers that read the current package's name, version
 * name and label through the Context's PackageManager. CleanACahe clears cached data in two
 * places. First it removes the ACache entries whose keys are listed in MyApplication.mCacheClean.
 * Then it clears the image loader's cache folder on external storage and ImageLoader's disc and
 * memory caches. The class keeps no state beyond its static constants.
 */
package net.sourceforge.mirenor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.dorviria.core.ACache;
import com.dorviria.core.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Constants作用是 常量类，获取应用名称，版本号，包名
 * */
public class Constants {
	public final static String APP_ID = "YOUR_WECHAT_APP_ID";// 微信的APP_ID
	
	public final static int CACHE_TIME = 120;//刷新大坑时间
	
	public final static int RUNNABLE_TIME = 500;
	

	public static final String FOLDER = "93sy";
	

	// 加密传输对应的iv  key
	public static final String ApiEnIV_1001        = "YOUR_API_IV";
	public static final String ApiEnKey_1001       = "YOUR_API_KEY";


	
	public static void CleanACahe(ACache mCache,Context context) {
		
 
		// Keys are removed only when a cache is given and the shared key list is non-empty; the
		// file and ImageLoader clearing below still runs, even when mCache is null.
		if (mCache != null && MyApplication.mCacheClean.size() > 0) 
		{
			
			for (String key : MyApplication.mCacheClean) {
				mCache.remove(key);
			}
			
		}
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/imageloader/Cache";
		DataCleanManager.cleanApplicationData(context,path);
		ImageLoader.getInstance().clearDiscCache();
		ImageLoader.getInstance().clearMemoryCache();
		
	}

 
	/**
	 * Returns an empty string if the lookup throws.
	 */
	public static String getAppVersionName(Context ctx) {

		String version = "";
		try {

			String pkName = ctx.getPackageName();
			// Flag 0 asks for no extra package details, since only versionName is read.
			version = ctx.getPackageManager().getPackageInfo(pkName, 0).versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	public static String getPackageName(Context ctx) {

		// Stays null if getPackageName throws.
		String pkName = null;
		try {
			pkName = ctx.getPackageName();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pkName;
	}

	/**
	 * 功能 : 获取应用的名字
	 * **/
	public static String getApplicationName(Context context) { 
		PackageManager packageManager = null; 
		ApplicationInfo applicationInfo = null; 
		try { 
			packageManager = context.getPackageManager(); 
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0); 
		} catch (PackageManager.NameNotFoundException e) { 
			applicationInfo = null; 
		} 
		String applicationName = 
				(String) packageManager.getApplicationLabel(applicationInfo); 
		return applicationName; 
	} 

}
