/*
 * Sets a pull-to-refresh list's "last updated" label to the current date and time, formatted for
 * the device's locale with abbreviated names.
 */
package com.dorviria.core;

import android.content.Context;
import android.text.format.DateUtils;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 *下拉刷新
 提供上次更新的时间
 */
public class PullToReflushTime {
   public static final int pullToReflushTime=1200;
    /**
     * Call when a refresh finishes so the label shows that moment; the date is included even when
     * it is today.
     */
    public static  void  getPullToReflushTime(Context context,PullToRefreshBase<ListView> mPullRefreshListView){
        String label = DateUtils.formatDateTime(context, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }
}
