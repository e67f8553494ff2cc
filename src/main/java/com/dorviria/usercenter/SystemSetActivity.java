/*
 * Settings screen whose five views share one click listener that dispatches on view id. Back
 * closes the screen, download management opens its own screen, the network hint toggle flips and
 * persists the "isnetwork" flag, clear cache empties the ACache instance, and personal settings
 * opens either the user info screen or the login screen. The stored flag and User_ID are read in
 * onCreate, and User_ID is read again on every resume, so a login or logout done on another screen
 * takes effect when the user returns.
 */
package com.dorviria.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorviria.base.BaseActivity;
import com.dorviria.core.ACache;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.Util;

/*
 * 系统设置界面
 */
public class SystemSetActivity extends BaseActivity {

    private ImageView back;
    private RelativeLayout download_manage, clear_cache, person_seting;
    private CheckBox network_hint_btn;
    /**
     * In-memory copy of the stored "isnetwork" flag; onCreate seeds it, and the toggle updates it
     * together with the preference so the two stay equal.
     */
    private boolean isnetwork = false;
    // ACache对象
    private ACache mCache;
    private int User_ID;

    /*
     * 友盟统计
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // 登录或退出后回到本界面，重新读取用户
        User_ID = PreferencesUtils.getInt(this, "User_ID");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_set);
        PushAgent.getInstance(this).onAppStart();
        // 初始化缓存ACache单例对象
        mCache = ACache.get(this);
        // 初始化控件
        initViews();

        // 初始化事件
        initEnvent();
        // 获取用户的信息
        User_ID = PreferencesUtils.getInt(this, "User_ID");
        // The listener attached in initEnvent reads isnetwork, but no click can arrive before
        // onCreate returns, so reading the flag after attaching listeners changes nothing. True
        // shows the off image and false shows guan, the same mapping the toggle uses.
        boolean network= PreferencesUtils.getBoolean(this,"isnetwork");
        isnetwork = network;
        if (network) {
            network_hint_btn.setBackgroundResource(R.mipmap.off);
        }else{
            network_hint_btn.setBackgroundResource(R.mipmap.guan);
        }
    }

    // 初始化控件
    @Override
    protected void initViews() {
        back = (ImageView) findViewById(R.id.back);
        ((TextView) findViewById(R.id.title_name)).setText("系统设置");
        download_manage = (RelativeLayout) findViewById(R.id.download_manage);
        network_hint_btn = (CheckBox) findViewById(R.id.network_hint_btn);// 网络提示
        person_seting = (RelativeLayout) findViewById(R.id.person_seting);
        clear_cache = (RelativeLayout) findViewById(R.id.clear_cache); // 清除缓存按钮
    }

    // 初始化事件
    @Override
    protected void initEnvent() {
        back.setOnClickListener(clickListener);
        download_manage.setOnClickListener(clickListener);
        network_hint_btn.setOnClickListener(clickListener);
        person_seting.setOnClickListener(clickListener);
        clear_cache.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.download_manage:// 下载管理
                    Intent downloadIntent = new Intent(SystemSetActivity.this,
                            DownLoad_manage_Activity.class);
                    startActivity(downloadIntent);
                    break;
                case R.id.network_hint_btn:// 提示
                    // Flips the flag: a stored false becomes true with the off image, and a stored
                    // true becomes false with the guan image.
                    if (isnetwork) {
                        isnetwork = false;
                        PreferencesUtils.putBoolean(SystemSetActivity.this,"isnetwork",false);
                        network_hint_btn
                                .setBackgroundResource(R.mipmap.guan);
                    } else {
                        isnetwork = true;
                        PreferencesUtils.putBoolean(SystemSetActivity.this,"isnetwork",true);
                        network_hint_btn
                                .setBackgroundResource(R.mipmap.off);
                    }
                    break;
                case R.id.clear_cache:// 清除本地缓存
                    // The success toast runs only if CleanACahe does not throw; any exception is
                    // caught and printed, and then no toast appears.
                    try {
                        Constants.CleanACahe(mCache, SystemSetActivity.this);
                        Util.showToast(SystemSetActivity.this, "清除本地缓存成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.person_seting:// 个人设置
                    // An ID above 0 counts as logged in; 0 or a negative value sends the user to
                    // the login screen instead.
                    if (User_ID > 0) {
                        Intent intent = new Intent(SystemSetActivity.this,
                                UserInfoActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SystemSetActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onrefresh() {
    }

}
