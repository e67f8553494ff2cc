/*
 * Static UI and network helpers: a single-slot toast, a solid-colour button background,
 * dp-to-pixel conversion and a connectivity check. showToast keeps the last Toast in a static
 * field, so each new message replaces the one still showing.
 */
package net.sourceforge.mirenor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class Util {
    private static Toast toast;
	 public static void showToast(Context context ,String str){
	        if(str!=null){
	            // Cancelling first keeps messages from queueing behind each other; a null str
	            // leaves the current toast alone.
	            if(toast!=null){
	                toast.cancel();
	            }
	            toast=Toast.makeText(context, str, Toast.LENGTH_SHORT);
	            toast.show();
	        }

	    }
	  /**
	   * Both branches parse the colour the same way, but only the selected branch applies the
	   * corner radii, so unselected backgrounds have square corners.
	   */
	  public static    GradientDrawable getButtonBg(String color,boolean isSelect,float[] mCornerRadii)
	    {
	   	 int solidColor = 0;
	   	 GradientDrawable gd = null;
	   	 if(isSelect)
	   	 {
	   		     solidColor = Color.parseColor(color);
	   		     gd = new GradientDrawable();
		         gd.setColor(solidColor);
		         gd.setCornerRadii(mCornerRadii);
	   	 }else
	   	 {
	   		  solidColor = Color.parseColor(color);
	            gd = new GradientDrawable();
	            gd.setColor(solidColor);
	   	 }

	        return gd;
	    }
	  public static int  dip2px(float dpValue,Context mCtx){
			float scale = mCtx.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds positive values to nearest, e.g. 3 dp at density
			// 1.5 gives 4.5 + 0.5 = 5 px.
			return (int) (dpValue * scale + 0.5f);
		}
	   
	   public static boolean isNetworkConnected(Context context) {
			if (context != null) {
				ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
				if (mNetworkInfo != null) {
					return mNetworkInfo.isAvailable();
				}
			}
			return false;
		}
}
