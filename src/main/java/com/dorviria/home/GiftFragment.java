/*
 * Shows a paged list of gift packs for one game in a pull-to-refresh list and lets a logged-in
 * user claim one. GameGiftList posts a request, AES-decrypts the reply, fills giftinfos, and then
 * either builds a new GiftAdapter or refreshes the existing one. Pull-down reloads page 1 and
 * pull-up fetches the next page. A loading dialog shown at start is closed by the first successful
 * reply or by a 6-second timer, and the shared isclose flag keeps those two paths from both
 * acting. The timer path also shows a no-network background, and tapping it reloads; tapping a
 * row's claim control reaches callBack, which requests a gift code and opens GetGiftCodeActivity.
 */
package com.dorviria.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.GiftAdapter;
import com.dorviria.aylgamebox.GetGiftCodeActivity;
import com.dorviria.base.BaseFragment;
import com.dorviria.callback.OnClickCallBack;
import com.dorviria.core.AESCode;
import com.dorviria.core.ImageDisplayImageOptions;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.Giftinfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼包
 *
 */
public class GiftFragment extends BaseFragment implements OnClickCallBack {

    private View view;

    /**
     * Backing list handed to the adapter; it is cleared and refilled on a clean reload and
     * appended to on load-more.
     */
    private List<Giftinfo> giftinfos;
    private PullToRefreshListView pullToListView;
    private ListView actualListView;
    private GiftAdapter adapter;

    private DisplayImageOptions options;

    private int gameid;
    /**
     * Page number last requested; pull-down resets it to 1 and pull-up increments it before
     * checking.
     */
    private int pagenum = 1;            //页号
    /**
     * Page count from the most recent successful parse; it is read even when Status is not 1.
     */
    private int Total_Page;
    /**
     * Row count of the last page with Status 1; it stays 0 until a page arrives, so load-more is
     * refused before any list exists.
     */
    private int loading_num = 0;

    private LinearLayout gift_nonet_layout;
    /**
     * Decoded no-network image, kept so onDestroy can recycle it.
     */
    private Bitmap bitMap = null;

    private Timer timer = null;
    /**
     * Becomes true once the initial dialog has been closed by the success path or the timer;
     * onrefresh sets it back to false.
     */
    private boolean isclose = false;

    /**
     * Claim reply fields, written in getGifCode's success path and copied into the Intent for
     * GetGiftCodeActivity.
     */
    private int status;
    private String rightCode;
    private String errorCode;


    /**
     * Handler on the looper of the thread creating the fragment. Message 0 draws the no-network
     * image and message 1 ends the pull animation. The Timer thread cannot touch views, so it goes
     * through here.
     */
    private Handler handler = new Handler(Looper.myLooper()) {

        public void handleMessage(Message msg) {
            if (msg.what==0){
                bitMap = ReadBitmap.readBitMap(getActivity(),R.mipmap.nonet);
                gift_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
            }else if (msg.what==1){
                pullToListView.onRefreshComplete();
            }

        };
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.giftlist_layout, container, false);
        options = ImageDisplayImageOptions.getOptions(false);
        // The game id is read from the arguments of the fragment tagged "DATA" in the same
        // FragmentManager, so that fragment and its arguments must exist before this view is
        // built.
        gameid = getFragmentManager().findFragmentByTag("DATA").getArguments().getInt("gameid");
        initView();
        initEnvent();
        // First load: page 1, no clearing and not load-more, so the success path creates the
        // adapter.
        GameGiftList(gameid, pagenum, false,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown after the first request was already sent; the success path or the timer below
        // closes it.
        LoadingDialog.BulidDialog().showDialog(getActivity());

        pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
                // The 1200 ms delay lets the pull animation play; message 1 ends it right after
                // the request is sent, not when the reply returns.
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // isClean is true, so old rows are dropped before the page-1 rows
                                // are added.
                                pagenum = 1;
                                GameGiftList(gameid, pagenum, true,false);
                                handler.sendEmptyMessage(1);
                            }
                        }, 1200);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);

                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                pagenum++;
                                // Loads only if the previous page was full (10 rows) and the new
                                // number is within Total_Page. For example, with Total_Page 3 and
                                // page 3 just loaded, pagenum becomes 4 and 4 > 3, so the toast
                                // shows; a short page of 7 rows also stops it. Because loading_num
                                // is 0 until a successful load, this also ensures the adapter
                                // exists before setDataChange runs.
                                if (loading_num == 10 && pagenum <= Total_Page ) {
                                    GameGiftList(gameid, pagenum, false,true);
                                }else {
                                    Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
                                }
                                handler.sendEmptyMessage(1);
                            }
                        }, 1200);
            }
        });

        if (timer == null) {
            timer = new Timer();
        }
        // One-shot task on the Timer thread after 6 s: if no successful reply has closed the
        // dialog, it closes it and sends message 0 for the no-network background.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!isclose) {
                    LoadingDialog.BulidDialog().dismiss();
                    isclose = true;
                    handler.sendEmptyMessage(0);
                }
            }
        }, 6000);
    }

    /**
     * Only the no-network layout uses this listener; tapping it retries the load.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.gift_nonet_layout:
                    onrefresh();
                    break;

            }
        }
    };


    @Override
    public void initView() {
        giftinfos = new ArrayList<Giftinfo>();
        gift_nonet_layout = (LinearLayout) view.findViewById(R.id.gift_nonet_layout);

        pullToListView = (PullToRefreshListView) view.findViewById(R.id.gamedetail_gift_pull_refresh_list);
        // BOTH enables both pull-down and pull-up callbacks.
        pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
        actualListView = pullToListView.getRefreshableView();

    }

    @Override
    protected void initEnvent() {
        gift_nonet_layout.setOnClickListener(listener);
    }

    /**
     * 礼包列表
     *
     * @param Game_ID              游戏id
     * @param Page_Index
     * @param isClean，为true时清空集合刷新列表Json
     */
    private void GameGiftList(int Game_ID, int Page_Index, final boolean isClean, final boolean isLoadMore  ) {
        // Posts list type 2, the game id and the page; the reply is AES-decrypted and then parsed
        // for Status, Total_Page, GiftList and Err_Msg.
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
                HomeHttpBiz.Game(JointParams.GiftList(2, Game_ID, Page_Index), getActivity()),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> data) {
                        try {
                            String result = AESCode.decrypt(data.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                            LogUtil.d("礼包游戏列表" + result);
                            JSONObject object = new JSONObject(result);
                            int status = object.getInt("Status");
                            // Read before the Status check, so a reply without Total_Page throws
                            // into the catch and adds no rows.
                            Total_Page = object.getInt("Total_Page");
                            if (status == 1) {
                                JSONArray giftjson = object.getJSONArray("GiftList");
                                loading_num = giftjson.length();
                                if (isClean && giftinfos != null) {
                                    giftinfos.clear();
                                }
                                for (int i = 0; i < giftjson.length(); i++) {
                                    JSONObject obj = giftjson.getJSONObject(i);
                                    Giftinfo giftinfo = new Giftinfo();
                                    giftinfo.setGamename(obj.getString("Game_Name"));
                                    giftinfo.setGamecontent(obj.getString("Info"));
                                    giftinfo.setID(obj.getInt("ID"));
                                    giftinfo.setGame_FullIcon(obj.getString("Game_Icon"));
                                    giftinfo.setGifttype(obj.getString("Name"));
                                    giftinfos.add(giftinfo);

                                }
                                // Load-more feeds the grown list to the existing adapter; every
                                // other load builds a fresh adapter over the same list.
                                if (isLoadMore) {
                                    adapter.setDataChange(giftinfos);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new GiftAdapter(getActivity(), options, giftinfos);
                                    actualListView.setDividerHeight(0);
                                    actualListView.setAdapter(adapter);
                                }
                                // Re-registered after each load so claim taps on any adapter reach
                                // callBack.
                                adapter.setOnClickCallBack(GiftFragment.this);
                                gift_nonet_layout.setVisibility(View.GONE);
                                // Set only after a successful load, so an empty result shows the
                                // empty layout rather than the no-network image.
                                actualListView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty,null));
                            } else {
                                Util.showToast(getActivity(), object.getString("Err_Msg"));
                            }
                        } catch (Exception e) {
                            // Decryption and JSON errors are only printed; the list keeps whatever
                            // it held.
                            e.printStackTrace();

                        } finally {
                            // Closes the initial dialog once and sets isclose, so the pending
                            // timer task then does nothing.
                            if (!isclose) {
                                LoadingDialog.BulidDialog().dismiss();
                                isclose = true;
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Closes the dialog and logs the failure. isclose is left unchanged, so a
                        // first load's timer still shows the no-network background. A failed
                        // load-more gives its page number back, so the next pull asks for it again.
                        LoadingDialog.BulidDialog().dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        if (isLoadMore) {
                            pagenum--;
                        }
                        LogUtil.e(getResources().getString(R.string.netErr));

                    }
                });
    }

    //领取礼包
    private void getGifCode(int Gift_ID, int user_id) {
        HttpUtils httpUtils = new HttpUtils();
        LoadingDialog.BulidDialog().showDialog(getActivity());
        // The stored BoxToken is sent with the gift id and user id in the claim request.
        String boxtoken = PreferencesUtils.getString(getActivity(), "BoxToken");
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Game,
                HomeHttpBiz.Game(JointParams.ReceiveGift(Gift_ID, user_id, boxtoken), getActivity()),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> data) {
                        // A reply arriving after the fragment is detached is dropped, since
                        // getActivity would then be null.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            String result = AESCode.decrypt(data.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                            JSONObject jsonObject = new JSONObject(result);
                            status = jsonObject.getInt("Status");
                            if (status == 1) {
                                rightCode = jsonObject.getString("GiftCode");
                            } else {
                                errorCode = jsonObject.getString("Err_Msg");
                            }
                            // The activity opens for both outcomes; the status extra tells it
                            // which code to show.
                            Intent intent = new Intent(getActivity(), GetGiftCodeActivity.class);
                            intent.putExtra("status", status);
                            intent.putExtra("rightCode", rightCode);
                            intent.putExtra("errorCode", errorCode);
                            startActivity(intent);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Dismisses the dialog whether or not parsing succeeded.
                            LoadingDialog.BulidDialog().dismiss();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LoadingDialog.BulidDialog().dismiss();
                    }
                });
    }


    @Override
    protected void onrefresh() {
        // Retry path: shows the dialog again and clears isclose so the success path closes it;
        // page 1 is loaded with clearing and a new adapter.
        LoadingDialog.BulidDialog().showDialog(getActivity());
        isclose = false;
        GameGiftList(gameid, 1, true,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Cancelling drops the pending 6-second task so it cannot run after destroy.
            timer.cancel();
        }
        if (bitMap != null && !bitMap.isRecycled()) {
            // Frees the decoded background's pixel memory; System.gc only requests a collection.
            bitMap.recycle();
            bitMap = null;
            System.gc();
        }
    }

    @Override
    public void callBack(View view, int position) {
        // A stored User_ID above 0 counts as logged in; otherwise a toast asks the user to log in
        // first.
        int user_id = PreferencesUtils.getInt(getActivity(), "User_ID");
        if (user_id > 0) {
            // position indexes giftinfos, the same list the adapter displays.
            getGifCode(giftinfos.get(position).getID(), user_id);

        } else {
            Util.showToast(getActivity(), "请先登录才能领取礼包哦");

        }
    }
}
