/*
 * Raises an "open server" notification when a queued game server's open time equals the current
 * second. Other code fills the shared static list. onCreate prepares the notification builder and
 * starts the check loop once. Each check removes the entries that matched, updates the shared
 * builder, posts a notification and reschedules itself on the handler until onDestroy removes it.
 * The builder and the list both persist across checks, so settings written for one match carry
 * into the next.
 */
package com.dorviria.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.dorviria.entity.GameServerInfo;
import com.dorviria.home.OpenSeverListActivity;
import com.dorviria.wy93sy.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;

/**
 * 开服提醒 Service
 */
public class OpenSeverRemindSevice extends Service {
    /**
     * Shared across the process and read on every check; an entry is removed as soon as it
     * matches.
     */
    public static List<GameServerInfo> gameServerInfos=new ArrayList<>();
    /* 构建NotificationManager对象 和构建NotificationCompat.Builder对象*/
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Every match reuses this id, so a newer reminder replaces the one still showing instead of
     * stacking beside it.
     */
    private final int notifyId =100;
    /**
     * Created on the thread that constructs the service, so once the first check posts here, every
     * later check runs on that thread's looper.
     */
    private Handler handler=new Handler();
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        initNotify();
        // The first check runs on a plain Thread; from then on the handler reschedules it.
        new Thread(runnable).start();
    }
    @Override
    public void onDestroy() {
        // Drops the pending reschedule so the check loop stops with the service instead of running
        // on after it is gone.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }
    /**
     * The title, text and ticker set here are overwritten on each match, while the icon, vibrate
     * default, priority and when-time stay on the builder as set here.
     */
    private void initNotify(){
        mBuilder =new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("开服提醒")
                .setContentText("测试内容")
                .setContentIntent(getDefalutIntent(Notification.FLAG_AUTO_CANCEL))
                .setTicker("测试通知来啦")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.icon);
    }
    /**
     * Wraps an empty Intent with request code 1 and the caller's flags.
     */
    public PendingIntent getDefalutIntent(int flags){
        return PendingIntent.getActivity(this, 1, new Intent(), flags);
    }
    // 每500毫秒检查一次是否到了开服时间
    Runnable runnable=new Runnable() {
        public void run() {
            // A match needs OpenTime in exactly this layout, four-digit year through 24-hour
            // seconds, so a stored time without seconds or in another layout cannot equal the
            // current time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String currentTime = formatter.format(curDate);
            if (null!=gameServerInfos&&gameServerInfos.size()>0) {
            for (int i=0;i<gameServerInfos.size();i++){
                LogUtil.d("开服添加成功--系统时间"+currentTime);
                LogUtil.d("提醒时间"+gameServerInfos.get(i).getOpenTime());
                if (gameServerInfos.get(i).getOpenTime().equals(currentTime)){
                    // Removes the entry and steps back so the loop re-examines index i, which now
                    // holds the next entry; with three entries and a match at index 1, i becomes 0
                    // and then 1, which is the former index 2.
                    gameServerInfos.remove(i--);
                    LogUtil.d("开服提醒个数"+gameServerInfos.size());
                    LogUtil.d("时间相同了");
                    mBuilder.setAutoCancel(true)
                            .setContentTitle("开服提醒")
                            .setContentText("开服了")
                            .setTicker("开服了");
                    Intent resultIntent = new Intent(OpenSeverRemindSevice.this, OpenSeverListActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // refreshes it each time; SINGLE_TOP reuses the list activity if it is already
                    // on top.
                    PendingIntent pendingIntent = PendingIntent.getActivity(OpenSeverRemindSevice.this,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                    mNotificationManager.notify(notifyId,mBuilder.build());
                }
              }
            }
            // Re-posts itself every 500 ms, including when the list is empty, so entries added
            // later are still picked up, until onDestroy removes it.
            handler.postDelayed(this,Constants.RUNNABLE_TIME);
            }
    };
}
