/*
 * Shows the user centre screen: it reads the stored User_ID, and when that is above zero it posts
 * a UserMain request whose encrypted reply fills the nickname, wallet values, count badges and
 * unread-message dot. onCreateView runs initView before initEnvent, because the listeners are
 * attached to views that initView looks up, and initView also reads User_ID so the first login
 * check has a value. onStart and onResume reread User_ID so the screen and the shared click
 * listener follow logins made in other activities, and a pull-to-refresh repeats the request. The
 * two background bitmaps loaded in initView are kept in fields and recycled in onDestroy.
 */
package com.dorviria.aylgamebox;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.paycenter.RechargeActivity;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.usercenter.MessageActivity;
import com.dorviria.usercenter.MyEsqActivity;
import com.dorviria.usercenter.MyGiftActivity;
import com.dorviria.usercenter.MyMoreActivity;
import com.dorviria.usercenter.MygameActivity;
import com.dorviria.usercenter.My_TaskActivity;
import com.dorviria.usercenter.UserInfoActivity;
import com.dorviria.wy93sy.PointTovMoneyActivity;
import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFrament extends BaseFragment {
    /**
     * Root view inflated in onCreateView; initView finds every child through it, so it must be set
     * before initView runs.
     */
    private View view;
    private LinearLayout user_image_layout;
    private LinearLayout aylpay_layout, xinxi_layout, jifen_layout,
            share_layout;
    private RelativeLayout my_task, my_order, my_game, my_gift, join_friend,
            my_esq, my_more;
    private TextView nickName, userInfo, userId, user_money, user_integral,my_task_num,my_game_num,my_gift_num;
    /**
     * Cached login id from preferences: a value above zero counts as logged in, and zero or below
     * as logged out. It is reread in initView, onStart and onResume, and read by the click
     * listener and the refresh callback.
     */
    private int User_ID;
    private ImageView isMessage;

    /**
     * Kept in fields so onDestroy can recycle the head and bar backgrounds that initView sets.
     */
    private Bitmap headBitmap;
    private Bitmap barBitmap;

    /**
     * Pull-to-refresh container; onCreateView sets its listener only after initView has looked it
     * up.
     */
    private SwipeRefreshLayout mSwipeLayout;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.my_layout, container, false);
        initView();
        initEnvent();
        // Both this block and onStart request user data when logged in, and onStart runs after
        // onCreateView, so a first display sends the UserMain request twice.
        if (User_ID > 0) {
            UserMain(User_ID);
            userInfo.setText("个人信息");
        } else {
            userInfo.setText("登录/注册");
        }

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The Handler is created on the main thread here, so the delayed run also happens
                // there and may touch views. The spinner is cleared 500 ms after the pull, right
                // after the asynchronous request is sent rather than when its reply arrives; with
                // User_ID at or below zero the run only stops the spinner.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (User_ID > 0) {
                            UserMain(User_ID);
                        }
                        mSwipeLayout.setRefreshing(false);
                    }
                }, 500);
            }
        });

        mSwipeLayout.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        return view;
    }

    @Override
    public void initView() {
        // Read here, before onCreateView checks it, so the first request uses the stored id.
        User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
        mSwipeLayout = (SwipeRefreshLayout)view.findViewById(R.id.id_swipe_ly);
        user_image_layout = (LinearLayout) view.findViewById(R.id.my_head_img);
        nickName = (TextView) view.findViewById(R.id.nick_name);
        userInfo = (TextView) view.findViewById(R.id.my_info);
        userId = (TextView) view.findViewById(R.id.user_id_value);
        user_money = (TextView) view.findViewById(R.id.money_value);
        user_integral = (TextView) view.findViewById(R.id.integral_value);
        aylpay_layout = (LinearLayout) view.findViewById(R.id.aylpay_layout);
        jifen_layout = (LinearLayout) view.findViewById(R.id.jifen_layout);
        xinxi_layout = (LinearLayout) view.findViewById(R.id.xinxi_layout);
        share_layout = (LinearLayout) view.findViewById(R.id.share_layout);
        my_task = (RelativeLayout) view.findViewById(R.id.my_task);
        my_order = (RelativeLayout) view.findViewById(R.id.my_order);
        my_game = (RelativeLayout) view.findViewById(R.id.my_game);
        my_gift = (RelativeLayout) view.findViewById(R.id.my_gift);
        join_friend = (RelativeLayout) view.findViewById(R.id.join_friend);
        my_esq = (RelativeLayout) view.findViewById(R.id.my_esq);
        my_more = (RelativeLayout) view.findViewById(R.id.my_more);
        my_task_num = (TextView)view.findViewById(R.id.mytask_num);
        my_game_num = (TextView)view.findViewById(R.id.mygame_num);
        my_gift_num = (TextView)view.findViewById(R.id.mygift_num);
        isMessage = (ImageView) view.findViewById(R.id.isMessage);

        ///设置背景图片
        headBitmap = ReadBitmap.readBitMap(getActivity(), R.mipmap.logo);
        // The bitmap is wrapped in a new drawable for the background, while headBitmap keeps the
        // reference used for recycling.
        view.findViewById(R.id.head_img).setBackgroundDrawable(new BitmapDrawable(headBitmap));

        barBitmap = ReadBitmap.readBitMap(getActivity(), R.mipmap.user_center_bg);
        view.findViewById(R.id.my_bar_layout).setBackgroundDrawable(new BitmapDrawable(barBitmap));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start, so a login or logout made in another activity, such as
        // LoginActivity opened from this screen, shows here on return.
        this.User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
        if (this.User_ID > 0) {
            userInfo.setText("个人信息");
            UserMain(User_ID);
        } else {
            // Logged-out state: restores the default nickname and clears the wallet texts. It also
            // hides the game, gift and task badges and the unread-message dot.
            nickName.setText(getResources().getString(R.string.nick_name));
            userInfo.setText("登录/注册");
            if (userId.getText() != null || userId.getText().equals("")) {
                userId.setText("");
                user_money.setText("");
                user_integral.setText("");
                my_game_num.setVisibility(View.GONE);
                my_gift_num.setVisibility(View.GONE);
                my_task_num.setVisibility(View.GONE);
                isMessage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps User_ID current for the click listener, which reads the field at the moment a view
        // is tapped.
        this.User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
    }

    @Override
    protected void initEnvent() {
        // All thirteen views share one listener, which dispatches on the view id.
        user_image_layout.setOnClickListener(clickListener);
        userInfo.setOnClickListener(clickListener);
        aylpay_layout.setOnClickListener(clickListener);
        xinxi_layout.setOnClickListener(clickListener);
        jifen_layout.setOnClickListener(clickListener);
        share_layout.setOnClickListener(clickListener);
        my_task.setOnClickListener(clickListener);
        my_order.setOnClickListener(clickListener);
        my_game.setOnClickListener(clickListener);
        my_gift.setOnClickListener(clickListener);
        join_friend.setOnClickListener(clickListener);
        my_esq.setOnClickListener(clickListener);
        my_more.setOnClickListener(clickListener);
    }

    /**
     * Sends one POST to HttpManager.UI carrying the action name UserMain, the id, two -1 arguments
     * and the stored BoxToken, all packed by HomeHttpBiz.UI. The method returns at once, and the
     * reply is handled later in the callback.
     */
    private void UserMain(int User_ID) {
        HttpUtils httpPost = new HttpUtils();
        String boxToken = PreferencesUtils.getString(getActivity(), "BoxToken");
        LogUtil.d("User_ID：" + User_ID);
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.UI,
                HomeHttpBiz.UI("UserMain", User_ID, -1, -1, boxToken, getActivity()),
                new RequestCallBack<String>() {

                    // A failed request changes nothing, so the views keep whatever they showed
                    // before.
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The reply can arrive after the fragment has been detached; returning
                        // here avoids calling getActivity() and updating views on a fragment that
                        // is no longer attached.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            // The body is AES-encrypted text, so it is decrypted with AESCode
                            // before it is parsed as JSON.
                            String sJson = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY","YOUR_AES_IV");
                            JSONObject object = new JSONObject(sJson);
                            LogUtil.d("用户中心：" + sJson);
                            // Status 1 means success; any other value shows the server's Err_Msg
                            // as a toast instead.
                            int Status = object.getInt("Status");
                            if (Status == 1) {
                                // getJSONObject, getString, getInt and getDouble throw
                                // JSONException on a missing key or a wrong type, which jumps to
                                // the catch; views set before that point keep their new values and
                                // the rest keep their old ones.
                                JSONObject userDetailObject = object.getJSONObject("UserDetail");
                                String nickname = userDetailObject.getString("UserName");
                                nickName.setText(nickname);

                                JSONObject walletObject = object.getJSONObject("Wallet");
                                // Each wallet number is shown through String.valueOf(double), so
                                // 12.5 shows as 12.5 and a whole 10 shows as 10.0. Money goes into
                                // the userId view, vMoney into user_money and Point into
                                // user_integral.
                                double money = walletObject.getDouble("Money");
                                userId.setText(String.valueOf(money));
                                double vmoney = walletObject.getDouble("vMoney");
                                user_money.setText(String.valueOf(vmoney));
                                double integral = walletObject.getDouble("Point");
                                user_integral.setText(String.valueOf(integral));

                                JSONObject infoCountObject = object.getJSONObject("UserInfoCount");

                                // Any non-zero count shows its badge with the number, so a
                                // GiftCount of 3 shows 3, and a count of zero hides the badge. The
                                // same rule repeats for GameCount and TaskCount.
                                if(infoCountObject.getInt("GiftCount") != 0){
                                    my_gift_num.setVisibility(View.VISIBLE);
                                    my_gift_num.setText(String.valueOf(infoCountObject.getInt("GiftCount")));
                                }else{
                                    my_gift_num.setVisibility(View.GONE);
                                }

                                if(infoCountObject.getInt("GameCount") != 0){
                                    my_game_num.setVisibility(View.VISIBLE);
                                    my_game_num.setText(String.valueOf(infoCountObject.getInt("GameCount")));
                                }else{
                                    my_game_num.setVisibility(View.GONE);
                                }

                                if(infoCountObject.getInt("TaskCount") != 0){
                                    my_task_num.setVisibility(View.VISIBLE);
                                    my_task_num.setText(String.valueOf(infoCountObject.getInt("TaskCount")));
                                }else{
                                    my_task_num.setVisibility(View.GONE);
                                }

                                int MessageCount = infoCountObject.getInt("UnReadMsgCount");
                                // Unlike the badges, only a count above zero shows the dot; zero
                                // or a negative count hides it.
                                if (MessageCount > 0) {
                                    isMessage.setVisibility(View.VISIBLE);
                                } else {
                                    isMessage.setVisibility(View.GONE);
                                }
                            } else {
                                Util.showToast(getActivity(), object.getString("Err_Msg"));
                            }
                        } catch (JSONException e) {
                            // Parse errors are only printed to the stack trace, and no toast is
                            // shown.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Account entries send a logged-out user (User_ID <= 0) to LoginActivity. my_esq and my_more
     * open without a login. share, order and join_friend only show a toast; task opens My_TaskActivity.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_head_img:
                    Intent headIntent = new Intent();
                    // User_ID is the field refreshed in onStart and onResume, so a user who has
                    // just logged in goes to UserInfoActivity.
                    if (User_ID > 0) {
                        headIntent.setClass(getActivity(), UserInfoActivity.class);
                        startActivity(headIntent);
                    } else {
                        headIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(headIntent);
                    }
                    break;

                case R.id.my_info:
                    Intent infoIntent = new Intent();
                    if (User_ID > 0) {
                        infoIntent.setClass(getActivity(), UserInfoActivity.class);
                        startActivity(infoIntent);
                    } else {
                        infoIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(infoIntent);
                    }
                    break;

                case R.id.aylpay_layout:
                    Intent aylpayIntent = new Intent();
                    if (User_ID > 0) {
                        aylpayIntent.setClass(getActivity(),
                                RechargeActivity.class);
                        startActivity(aylpayIntent);
                    } else {
                        aylpayIntent
                                .setClass(getActivity(), LoginActivity.class);
                        startActivity(aylpayIntent);
                    }
                    break;

                case R.id.jifen_layout:
                    Intent jifenIntent = new Intent();
                    if (User_ID > 0) {
                        jifenIntent.setClass(getActivity(), PointTovMoneyActivity.class);
                        // Both extras are the strings currently on screen, not fresh data: Point
                        // is displayed text such as 120.0, or whatever the view held before the
                        // UserMain reply arrived.
                        jifenIntent.putExtra("NickName", nickName.getText().toString());
                        jifenIntent.putExtra("Point", user_integral.getText().toString());
                        startActivity(jifenIntent);
                    } else {
                        jifenIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(jifenIntent);
                    }
                    break;

                case R.id.xinxi_layout:
                    Intent xinxiIntent = new Intent();
                    if (User_ID > 0) {
                        xinxiIntent.setClass(getActivity(), MessageActivity.class);
                        startActivity(xinxiIntent);
                    } else {
                        xinxiIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(xinxiIntent);
                    }
                    break;

                case R.id.share_layout:
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.my_task:
                    // Unlike the other account entries, this one opens without checking User_ID.
                    startActivity(new Intent(getActivity(), My_TaskActivity.class));
                    break;

                case R.id.my_order:
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.my_game:
                    Intent myGameIntent = new Intent();
                    if (User_ID > 0) {
                        myGameIntent.setClass(getActivity(), MygameActivity.class);
                        startActivity(myGameIntent);
                    } else {
                        myGameIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(myGameIntent);
                    }
                    break;

                case R.id.my_gift:
                    Intent myGiftIntent = new Intent();
                    if (User_ID > 0) {
                        myGiftIntent.setClass(getActivity(), MyGiftActivity.class);
                        startActivity(myGiftIntent);
                    } else {
                        myGiftIntent.setClass(getActivity(), LoginActivity.class);
                        startActivity(myGiftIntent);
                    }
                    break;

                case R.id.join_friend:
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.my_esq:
                    Intent esqIntent = new Intent();
                    esqIntent.setClass(getActivity(), MyEsqActivity.class);
                    startActivity(esqIntent);
                    break;

                case R.id.my_more:
                    Intent myMoreIntent = new Intent();
                    myMoreIntent.setClass(getActivity(), MyMoreActivity.class);
                    startActivity(myMoreIntent);
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onrefresh() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the pixel memory. The null and isRecycled checks keep a repeated call
        // from recycling twice, and clearing the field drops the reference.
        if(headBitmap != null && !headBitmap.isRecycled()){
            headBitmap.recycle();
            headBitmap = null;
        }
        if(barBitmap != null && !barBitmap.isRecycled()){
            barBitmap.recycle();
            barBitmap = null;
        }
        System.gc();
    }
}
