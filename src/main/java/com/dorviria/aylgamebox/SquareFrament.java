/*
 * Shows the square screen of image and row entries, and one shared click listener routes each
 * entry either to an activity or to a toast. initView looks up the views and sets two background
 * bitmaps, initEnvent attaches the listener, and onResume rereads User_ID so the login check uses
 * the current value. Sign-in and lottery require a login, so a logged-out tap on them opens
 * LoginActivity instead. Both bitmaps are recycled in onDestroy.
 */
package com.dorviria.aylgamebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorviria.base.BaseFragment;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ReadBitmap;
import com.dorviria.home.GameGiftListActivity;
import com.dorviria.home.MoreAactionActivity;
import com.dorviria.home.SignInActivity;
import com.dorviria.square.LackActivity;
import com.dorviria.square.SmallGameActivity;
import com.dorviria.square.WonderfulNewsActivity;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;

import net.sourceforge.mirenor.Util;

public class SquareFrament extends BaseFragment {
    private View view;
    private ImageView sign_in, action_ceter, lottery;
    private RelativeLayout account_layout, giftCeter_layout, newServe_layout,
            task_layout, samllGame_layout, labor_layout, squre_task_layout;

    /**
     * Login id from preferences, where a value above zero counts as logged in. It is read in
     * initView and again in onResume, so a login made elsewhere applies on return.
     */
    private int User_ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.square_layout, container, false);
        initView();
        initEnvent();

        return view;
    }

    /**
     * Both bitmaps are kept in fields so onDestroy can recycle them. Only accountBitmap has an
     * explicit null initializer, but as fields both start as null.
     */
    private Bitmap signBitmap,accountBitmap = null;
    @Override
    public void initView() {
        User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");

        sign_in = (ImageView) view.findViewById(R.id.signIn_img);
        action_ceter = (ImageView) view.findViewById(R.id.action_img);
        lottery = (ImageView) view.findViewById(R.id.lottery_img);
        account_layout = (RelativeLayout) view.findViewById(R.id.account);
        giftCeter_layout = (RelativeLayout) view.findViewById(R.id.gift_ceters);
        newServe_layout = (RelativeLayout) view.findViewById(R.id.new_serve);
        task_layout = (RelativeLayout) view.findViewById(R.id.task);
        samllGame_layout = (RelativeLayout) view.findViewById(R.id.small_game);
        labor_layout = (RelativeLayout) view.findViewById(R.id.labor);
        squre_task_layout = (RelativeLayout) view.findViewById(R.id.squre_task_layout);

        ///设置背景图片
        signBitmap = ReadBitmap.readBitMap(getActivity(), R.mipmap.square_sign_bg);
        view.findViewById(R.id.signIn_action_lottery).setBackgroundDrawable(new BitmapDrawable(signBitmap));

        //设置背景图片
        accountBitmap = ReadBitmap.readBitMap(getActivity(), R.mipmap.square_account_bg);
        view.findViewById(R.id.canter_content).setBackgroundDrawable(new BitmapDrawable(accountBitmap));
    }

    @Override
    protected void initEnvent() {
        sign_in.setOnClickListener(listener);
        action_ceter.setOnClickListener(listener);
        lottery.setOnClickListener(listener);

        account_layout.setOnClickListener(listener);
        giftCeter_layout.setOnClickListener(listener);
        newServe_layout.setOnClickListener(listener);
        task_layout.setOnClickListener(listener);

        samllGame_layout.setOnClickListener(listener);
        labor_layout.setOnClickListener(listener);
        squre_task_layout.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.User_ID = PreferencesUtils.getInt(getActivity(), "User_ID");
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Stays null for the entries that only show a toast, so the check after the switch
            // starts nothing for them.
            Intent intent = null;
            switch (v.getId()) {
                case R.id.signIn_img: // 签到
                    intent = new Intent();
                    if (User_ID > 0) {
                        intent.setClass(getActivity(), SignInActivity.class);
                    } else {
                        // This branch replaces the empty intent with one built for LoginActivity,
                        // which has the same effect as calling setClass on the existing intent.
                        intent = new Intent(getActivity(), LoginActivity.class);
                    }
                    break;

                case R.id.action_img: // 活动中心
                    intent = new Intent();
                    intent.setClass(getActivity(), MoreAactionActivity.class);
                    // This is the only entry that passes an extra to its activity.
                    intent.putExtra("type",2);
                    break;

                case R.id.lottery_img: // 抽奖
                    intent = new Intent();
                    if (User_ID > 0) {
                        intent.setClass(getActivity(), LackActivity.class);
                    } else {
                        intent.setClass(getActivity(), LoginActivity.class);
                    }
                    break;

                case R.id.gift_ceters: // 礼包中心
                    intent = new Intent();
                    intent.setClass(getActivity(), GameGiftListActivity.class);
                    break;

                case R.id.new_serve: // 新手专享
                    // These four entries only show a toast and leave intent null.
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.task: // 任务中心
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.account: // 积分账户
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.squre_task_layout: // 游币任务
                    Util.showToast(getActivity(), "技术大大正在努力中");
                    break;

                case R.id.labor: // 劳动节
                    intent = new Intent();
                    intent.setClass(getActivity(), WonderfulNewsActivity.class);
                    break;

                case R.id.small_game: // 小游戏
                    intent = new Intent();
                    intent.setClass(getActivity(), SmallGameActivity.class);
                    break;

                default:
                    break;
            }
            // A single start point for every case that built an intent.
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onrefresh() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null and isRecycled checks let a repeated call pass without recycling twice, and
        // clearing the fields drops the references.
        if (signBitmap != null && !signBitmap.isRecycled()) {
            signBitmap.recycle();
            signBitmap = null;
        }
        if(accountBitmap != null && !accountBitmap.isRecycled()){
            accountBitmap.recycle();
            accountBitmap = null;
        }
        System.gc();
    }
}
