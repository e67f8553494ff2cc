/*
 * The main screen of the app: a bottom bar of tabs that switches five fragments in one shared
 * container, plus a header with links to login, search and downloads. onCreate builds the views,
 * wires one shared click listener, shows the home tab and starts a service. It also drops
 * unfinished downloads and shows how many download records remain. Two network chains run
 * asynchronously: GetIpUrl then getIPUrl saves an address under the "IP" preference key, and Init
 * sends that stored value to the server. Init's reply can delete a local directory and open the
 * update screen.
 */
package com.dorviria.aylgamebox;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.base.BaseFragmentActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.ConnectionChangeReceiver;
import com.dorviria.core.LoadConfigImpl;
import com.dorviria.core.OpenSeverRemindSevice;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.home.SearchGameActivity;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.usercenter.DownLoad_manage_Activity;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.usercenter.UserInfoActivity;
import com.dorviria.wy93sy.R;
import com.dorviria.wy93sy.VersionActivity;

import java.io.File;
import java.util.List;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.DataCleanManager;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one lazily created instance per tab fragment, so switching tabs hides and shows instances
 * instead of recreating them.
 */
public class MainActivity extends BaseFragmentActivity {


    /**
     * Set in initViews, which onCreate runs before showFragment(1), so every transaction has a
     * manager.
     */
    private FragmentManager fm;
    /**
     * Each fragment field stays null until its tab is first shown, or until onAttachFragment
     * restores it; showFragment uses null to choose between adding and showing.
     */
    private HomeFrament homeFrament;
    private GameFrament gameFrament;
    private SquareFrament squareFrament;
    private YyHuiFrament yyHuiFrament;
    private MyFrament myFrament;
    /**
     * Non-null only when registerReceiver ran, which onDestroy checks before unregistering.
     */
    private ConnectionChangeReceiver myReceiver;

    private ImageView home, store, my, left_menu, game, square,
            download_btn, search_btn;
    private TextView search, download_num;
    /**
     * Decoded once in initViews as the bottom bar background and recycled in onDestroy.
     */
    private Bitmap bitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The request is only queued here, so Init below reads whatever "IP" value was saved
        // before this lookup answers, for example on an earlier launch.
        GetIpUrl();
        initViews();
        initEnvent();

        startService(new Intent(this, OpenSeverRemindSevice.class));
        // Home is shown at start without calling setBackGround, so the four tab icons keep their
        // layout defaults.
        showFragment(1);

        boolean isnetWork = PreferencesUtils.getBoolean(this, "isnetwork");
        // Connectivity broadcasts are listened for only when the "isnetwork" preference is true.
        if (isnetWork) {
            registerReceiver();
        }
        // Unfinished downloads are cleared before counting, so the badge counts only the records
        // left after removeDownLoadGame.
        DownloadManager downloadManager = DownloadService.getDownloadManager(this);
        removeDownLoadGame(downloadManager);
        int downnum = downloadManager.getDownloadInfoList().size();
        // With zero records the badge text is not set and keeps whatever the layout gives it.
        if (downnum != 0) {
            download_num.setText(String.valueOf(downnum));
        }
        Init();
    }

    /**
     * Walks the download records and deletes those still WAITING or STARTED, both the database
     * record and the partly written file; records in any other state are left untouched.
     */
    private void removeDownLoadGame(DownloadManager downloadManager) {
        List<DownloadInfos> downloadInfoList = downloadManager.getDownloadInfoList();
        if (downloadInfoList.size() > 0) {
            for (int i = 0; i < downloadInfoList.size(); i++) {
                DownloadInfos infos = downloadInfoList.get(i);
                HttpHandler.State state = infos.getState();
                switch (state) {
                    case WAITING:
                    case STARTED:
                        try {
                            downloadManager.removeDownload(infos);//删除数据库下载记录
                            // This sits in the same try as removeDownload, so if that throws
                            // DbException the file on disk is kept.
                            File file = new File(infos.getFileSavePath());
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Looks up the header and tab views and sets the bottom bar backgrounds; the TargetApi
     * annotation covers View.setBackground, which needs API 16.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void initViews() {
        fm = getSupportFragmentManager();
        bitmap = ReadBitmap.readBitMap(this, R.mipmap.bottom);

        game = (ImageView) findViewById(R.id.game);
        square = (ImageView) findViewById(R.id.square);
        home = (ImageView) findViewById(R.id.home_center);
        store = (ImageView) findViewById(R.id.store);
        my = (ImageView) findViewById(R.id.my);
        left_menu = (ImageView) findViewById(R.id.left_menu);
        search = (TextView) findViewById(R.id.search);
        search_btn = (ImageView) findViewById(R.id.search_img);
        download_btn = (ImageView) findViewById(R.id.download);
        download_num = (TextView) findViewById(R.id.download_num);
        // The same bitmap object is later recycled in onDestroy, so this drawable must not outlive
        // the activity.
        findViewById(R.id.bottom_layout).setBackgroundDrawable(new BitmapDrawable(bitmap));
        findViewById(R.id.main_btn_shap)
                .setBackground(Util.getButtonBg("#ffffff", true, new float[]{6, 6, 6, 6, 6, 6, 6, 6}));
    }

    @Override
    protected void initEnvent() {
        // All ten views share the one listener, which picks the action by view id.
        left_menu.setOnClickListener(listener);
        search.setOnClickListener(listener);
        game.setOnClickListener(listener);
        square.setOnClickListener(listener);
        home.setOnClickListener(listener);
        store.setOnClickListener(listener);
        my.setOnClickListener(listener);
        search_btn.setOnClickListener(listener);
        download_btn.setOnClickListener(listener);
        download_num.setOnClickListener(listener);
    }

    /**
     * The receiver object is kept in myReceiver so onDestroy can unregister the same instance.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        myReceiver = new ConnectionChangeReceiver();
        registerReceiver(myReceiver, filter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Hides every fragment created so far, then shows the chosen one or creates and adds it.
     * Indexes map 1 home, 2 game, 3 square, 4 yyHui, 5 my; any other index just hides everything.
     * Example: the first tap on game after start hides home and adds a new GameFrament; a later
     * tap on home hides game and shows the existing home instance.
     */
    public void showFragment(int index) {
        FragmentTransaction ft = fm.beginTransaction();
        hideFragments(ft);
        switch (index) {

            case 1: {
                if (homeFrament != null) {
                    ft.show(homeFrament);
                } else {
                    homeFrament = new HomeFrament();
                    ft.add(R.id.content1, homeFrament);
                }
            }
            break;
            case 2: {
                if (gameFrament != null) {
                    ft.show(gameFrament);
                } else {
                    gameFrament = new GameFrament();
                    ft.add(R.id.content1, gameFrament);
                }
            }
            break;
            case 3: {
                if (squareFrament != null) {
                    ft.show(squareFrament);
                } else {
                    squareFrament = new SquareFrament();
                    ft.add(R.id.content1, squareFrament);
                }
            }
            break;

            case 4: {
                if (yyHuiFrament != null) {
                    ft.show(yyHuiFrament);
                } else {
                    yyHuiFrament = new YyHuiFrament();
                    ft.add(R.id.content1, yyHuiFrament);
                }
            }
            break;

            case 5: {
                if (myFrament != null) {
                    ft.show(myFrament);
                } else {
                    myFrament = new MyFrament();
                    ft.add(R.id.content1, myFrament);
                }
            }
            break;
        }
        // commitAllowingStateLoss does not throw when the state has already been saved, but such a
        // transaction may be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * Skips tabs never created; all live fragments are hidden in the caller's transaction before
     * one is shown.
     */
    public void hideFragments(FragmentTransaction ft) {
        if (homeFrament != null) {
            ft.hide(homeFrament);
        }
        if (gameFrament != null) {
            ft.hide(gameFrament);
        }
        if (squareFrament != null) {
            ft.hide(squareFrament);
        }
        if (yyHuiFrament != null) {
            ft.hide(yyHuiFrament);
        }
        if (myFrament != null) {
            ft.hide(myFrament);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (homeFrament == null && fragment instanceof HomeFrament) {
            homeFrament = (HomeFrament) fragment;
        } else if (gameFrament == null && fragment instanceof GameFrament) {
            gameFrament = (GameFrament) fragment;
        } else if (squareFrament == null && fragment instanceof SquareFrament) {
            squareFrament = (SquareFrament) fragment;
        } else if (yyHuiFrament == null && fragment instanceof YyHuiFrament) {
            yyHuiFrament = (YyHuiFrament) fragment;
        } else if (myFrament == null && fragment instanceof MyFrament) {
            myFrament = (MyFrament) fragment;
        }
    }

    /**
     * Posts to the server's Other endpoint; a reply with Status 1 holds a Url that getIPUrl then
     * queries.
     */
    private void GetIpUrl() {

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Other, HomeHttpBiz.OtherGetIpUrl(this), new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
                LogUtil.e("--检查安装游戏出错--");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // Only JSONException is caught below, so a reply that is not valid JSON ends
                    // here with a logged stack trace.
                    String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                    System.out.println("用户IP" + decodeStr);
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    // Any Status other than 1 is ignored, and nothing is saved.
                    if (jsonObject.getInt("Status") == 1) {
                        String IPUrl = jsonObject.getString("Url");
                        System.out.println("获取IP的地址" + IPUrl);
                        getIPUrl(IPUrl);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Requests the given URL and saves the text between the first '[' and the first ']' of the
     * reply as the "IP" preference.
     */
    private void getIPUrl(String IPUrl) {
        HttpUtils httpPost = new HttpUtils();
        httpPost.send(HttpRequest.HttpMethod.POST, IPUrl, new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                System.out.println(responseInfo.result);
                // IP 位于响应中的方括号之间
                int start = responseInfo.result.indexOf("[");
                int end = responseInfo.result.indexOf("]");
                if (start < 0 || end < start) {
                    return;
                }
                String ip = responseInfo.result.substring(start + 1, end);
                PreferencesUtils.putString(MainActivity.this, "IP", ip);
                System.out.println("我的IP:" + ip);
            }

        });
    }

    /**
     * Sends an "Init" request carrying the stored IP (possibly empty or stale, see onCreate). The
     * decrypted reply may order a cache delete and may start the update screen.
     */
    private void Init() {
        HttpUtils httpUtils = new HttpUtils();
        String ip = PreferencesUtils.getString(this, "IP");
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Base, HomeHttpBiz.Base("Init", "", ip, this),
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LogUtil.i("初始化失败");
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            String
                                    decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                            System.out.print("初始化数据：" + decodeStr);
                            LogUtil.i("初始化数据：" + decodeStr);
                            JSONObject jsonObject = new JSONObject(decodeStr);
                            if (jsonObject.getInt("Status") == 1) {
                                LogUtil.i("MainActivity初始化成功");
                                // IsDelete has its own try, so a reply without that key still
                                // reaches the version check below.
                                try {
                                    boolean flag = jsonObject.getBoolean("IsDelete");
                                    LogUtil.i("是否要删除source文件" + flag);
                                    if (flag) {
                                        // When the flag is true, the whole
                                        // LoadConfigImpl.targetPath tree is removed recursively.
                                        DataCleanManager.RecursionDeleteFile(new File(LoadConfigImpl.targetPath));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String LocalVer = null;

                                String m_strApkUrl;
                                // Versions are compared as decimal numbers: the server's
                                // BoxVersion against the app's version name parsed by
                                // Double.parseDouble.
                                double nServerVer, nLocalVer;
                                try {
                                    LocalVer = Constants.getAppVersionName(MainActivity.this);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                System.out.println("\n系统版本名称" + LocalVer);
                                m_strApkUrl = jsonObject.getString("BoxDownUrl");
                                nServerVer = jsonObject.getDouble("BoxVersion");
                                nLocalVer = Double.parseDouble(LocalVer);
                                // Both checks are needed. Example: server 2.1, local "2.0" and a
                                // URL ending in ".apk" opens VersionActivity; server 2.0 against
                                // local "2.0", or a URL without ".apk", does nothing.
                                if (nServerVer > nLocalVer && m_strApkUrl.contains(".apk")) {
                                    Intent intent = new Intent(MainActivity.this, VersionActivity.class);
                                    intent.putExtra("UpdateInfo", jsonObject.getString("UpdateInfo"));
                                    intent.putExtra("Url", m_strApkUrl);
                                    // IsForce is passed on to VersionActivity along with the
                                    // update text and URL.
                                    intent.putExtra("IsForce", jsonObject.getBoolean("IsForce"));
                                    startActivity(intent);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Time of the last Back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Exit needs two Back presses within 2000 ms. Example: a press at t shows the toast; a
            // press at t+1500 finishes; a press at t+2500 instead shows the toast again and resets
            // the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Util.showToast(this, getResources().getString(R.string.exit_app_wuyouwanbox));
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Back is always consumed here, so the base class never sees it.
            flag = true;
        } else {
            // Every other key, and Back actions other than ACTION_DOWN, go to the base class.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Header clicks open activities, and tab clicks swap icons and fragments. search and
     * search_img lead to the same screen, as do download and download_num.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left_menu: {
                    int User_ID = PreferencesUtils.getInt(MainActivity.this,
                            "User_ID");
                    // A stored User_ID greater than 0 counts as logged in; otherwise the login
                    // screen opens.
                    if (User_ID > 0) {
                        Intent intent = new Intent(MainActivity.this,
                                UserInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;

                case R.id.search_img: {
                    Intent intent = new Intent(MainActivity.this,
                            SearchGameActivity.class);
                    startActivity(intent);
                }
                break;

                case R.id.download_num: {
                    Intent intent = new Intent(MainActivity.this,
                            DownLoad_manage_Activity.class);
                    startActivity(intent);
                }
                break;

                case R.id.download: {
                    Intent intent = new Intent(MainActivity.this,
                            DownLoad_manage_Activity.class);
                    startActivity(intent);
                }
                break;

                case R.id.search: {
                    Intent intent = new Intent(MainActivity.this,
                            SearchGameActivity.class);
                    startActivity(intent);
                }
                break;

                case R.id.game: {
                    // Each tab passes its own checked icon and the plain icon for the other three
                    // before switching fragments.
                    setBackGround(R.mipmap.game_checked, R.mipmap.square, R.mipmap.store,
                            R.mipmap.my);
                    showFragment(2);
                }
                break;
                case R.id.square: {
                    setBackGround(R.mipmap.game, R.mipmap.square_checked, R.mipmap.store,
                            R.mipmap.my);
                    showFragment(3);
                }
                break;
                case R.id.store: {
                    setBackGround(R.mipmap.game, R.mipmap.square, R.mipmap.store_checked,
                            R.mipmap.my);
                    showFragment(4);
                }
                break;
                case R.id.my: {
                    setBackGround(R.mipmap.game, R.mipmap.square, R.mipmap.store,
                            R.mipmap.my_checked);
                    showFragment(5);
                }
                break;
                case R.id.home_center: {
                    // Home has no icon among the four, so all four are reset to their unchecked
                    // images.
                    setBackGround(R.mipmap.game, R.mipmap.square, R.mipmap.store, R.mipmap.my);
                    showFragment(1);
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * Arguments are applied in the fixed order game, square, store, my.
     */
    public void setBackGround(int backGround1, int backGround2, int backGround3,
                              int backGround4) {
        game.setImageResource(backGround1);
        square.setImageResource(backGround2);
        store.setImageResource(backGround3);
        my.setImageResource(backGround4);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the "isnetwork" preference kept the receiver from being registered.
        if (myReceiver != null)
            unregisterReceiver(myReceiver);
        // The bitmap backs the bottom bar drawable, so it is recycled only here, as the activity's
        // views are torn down.
        if (bitmap.isRecycled() == false) {
            // bitmap.isRecycled()这个方法返回true的话，
            // 就代表该bitmap已经被销毁了。
            bitmap.recycle();
            // 把bitmap置空，置空后，
            // 原bitmap会由于没有被使用而被垃圾回收器收回。
            bitmap = null;
            // System.gc only requests a collection; the runtime may ignore it.
            System.gc();
        }
    }

}
