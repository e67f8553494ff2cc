/*
 * A fragment that shows a paged list of articles. Each page is fetched by a POST request, and the
 * response is AES-decrypted and parsed from JSON into ActionInfo items for an adapter that fades
 * rows in. A 6-second timer and the response handler both try to close the loading dialog, and the
 * shared isclose flag lets only the first one do so. If the timer wins, a no-network image is
 * shown, and tapping it retries. Pulling down reloads page 1, and pulling up fetches the next page
 * while more pages exist.
 */
package com.dorviria.home;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.ActionAdapter;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.entity.ActionInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.wy93sy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class All_Action_news_Gonggao extends Fragment {
        private View view;
        private PullToRefreshListView pullToListView;
        private ListView actualListView;
        private Timer timer = null;
        private boolean isclose = false;
        private int pagenum = 1;
        private int Total_Page;
        private int loading_num;
        private List<ActionInfo> actionInfos;
        private ActionAdapter actionAdapter;
        private AlphaInAnimationAdapter alphaInAnimationAdapter;
        private LinearLayout  all_zixun_nonet_layout;
        private Bitmap bitMap = null;

        /**
         * Bound to the looper of the thread that creates the fragment, so messages sent from the
         * Timer thread are handled there rather than on the timer's background thread.
         */
        private Handler handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 shows the no-network image. Message 1 ends the pull-to-refresh
                // indicator.
                if (msg.what == 0) {
                    //设置没网
                    bitMap = ReadBitmap.readBitMap(getActivity(),R.mipmap.nonet);
                    all_zixun_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
                } else if (msg.what == 1) {
                    pullToListView.onRefreshComplete();

                }
            }
        };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.all_action_news_gonggao,container,false);
        initView();
        initEvent();
        // The first load asks for page 1 and neither clears the list nor counts as load-more, so
        // the success path builds a new adapter.
        getArticleList(pagenum,false,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request from onCreateView is already in flight here. A success that arrives first
        // has already set isclose, which stops the timer branch below.
        LoadingDialog.BulidDialog().showDialog(getActivity());

        if (timer == null) {
            timer = new Timer();
        }

        // One-shot task after 6000 ms: if no response has closed the dialog yet, it closes it and
        // posts message 0 so the no-network image is drawn on the handler's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!isclose) {
                    LoadingDialog.BulidDialog().dismiss();
                    isclose = true;
                    handler.sendEmptyMessage(0);
                }
            }
        }, 6000);
        pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新事件
                PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A pull-down resets paging and passes isClean, so the existing items are
                        // cleared before page 1 is added back.
                        pagenum = 1;
                        getArticleList(pagenum, true,false);
                        // This is sent right after the request is issued, not when the response
                        // arrives, so the indicator stops while the request may still be pending.
                        handler.sendEmptyMessage(1);
                    }
                }, 1200);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉刷新事件
                PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // pagenum is incremented even when nothing is fetched. For example, with
                        // Total_Page 3 and a full page 3 already loaded, a pull-up makes pagenum
                        // 4, which fails the check and shows the toast.
                        pagenum++;
                        // A full page is taken as 10 items. If the last response returned fewer,
                        // no further page is requested.
                        if (loading_num == 10 && pagenum <= Total_Page)
                            getArticleList(pagenum, false,true);
                        else
                            Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
                        handler.sendEmptyMessage(1);
                    }
                }, 1200);
            }
        });
    }

    private void initView() {
        actionInfos = new ArrayList<>();
        all_zixun_nonet_layout = (LinearLayout) view.findViewById(R.id.all_zixun_nonet_layout);
        pullToListView = (PullToRefreshListView) view.findViewById(R.id.all_action_news_gonggao_pull_refresh_list);
        // BOTH enables pull-down and pull-up, which drive the two listener callbacks.
        pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
        actualListView = pullToListView.getRefreshableView();
    }

    private void initEvent() {
        all_zixun_nonet_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries after the no-network image has been shown.
                onrefresh();
            }
        });
    }

    /**
     * 发送网络请求
     */
    private void getArticleList(int Page_Index,final boolean isClean,final boolean isLoadMore){
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Article, HomeHttpBiz.ArticleList(0, 1, Page_Index,getActivity()), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The response can arrive after the fragment is detached, when getActivity() would
                // return null.
                if (!isAdded()) {
                    return;
                }
                try {
                    String decodeStr = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                    JSONObject object = new JSONObject(decodeStr);
                    int Status = object.getInt("Status");
                    // Total_Page is read before Status is checked, so if the key is absent, a
                    // JSONException skips the rest of this block.
                    Total_Page = object.getInt("Total_Page");
                    if(Status ==1){
                        JSONArray jsonArray = object.getJSONArray("ArticleList");
                        // Records this page's size for the load-more check in onPullUpToRefresh.
                        loading_num = jsonArray.length();
                        // Without isClean, the new items are appended to the existing list.
                        if(isClean&&actionInfos != null){
                            actionInfos.clear();
                        }
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ActionInfo actionInfo = new ActionInfo();
                            actionInfo.setID(jsonArray.getJSONObject(i).getInt("ID"));
                            actionInfo.setTitle(jsonArray.getJSONObject(i).getString("Title"));
                            actionInfo.setTime(jsonArray.getJSONObject(i).getString("AddDateTime"));
                            actionInfos.add(actionInfo);
                        }
                       // Non-load-more responses rebuild the adapters over the same list and reset
                       // the selection to the top. Load-more relies on an adapter built by an
                       // earlier non-load-more response.
                       if(!isLoadMore){
                           actionAdapter = new ActionAdapter(actionInfos ,getActivity());
                           alphaInAnimationAdapter = new AlphaInAnimationAdapter(actionAdapter);
                           actualListView.setDividerHeight(0);
                           actualListView.setSelectionAfterHeaderView();
                           alphaInAnimationAdapter.setAbsListView(actualListView);
                           actualListView.setAdapter(alphaInAnimationAdapter);
                        }else {
                           actionAdapter.setDataChange(actionInfos);
                           actionAdapter.notifyDataSetChanged();
                       }
                        // Called on every successful response, so a fresh empty view is inflated
                        // each time.
                        actualListView.setEmptyView(LayoutInflater.from(getActivity()).inflate(R.layout.activity_empty, null));
                    }
                    // Reached whenever the JSON parsed, even if Status is not 1, so the no-network
                    // layout is hidden then too.
                    all_zixun_nonet_layout.setVisibility(View.GONE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Closes the dialog at most once. Setting isclose also stops the pending timer
                    // from showing the no-network image.
                    if(!isclose){
                        LoadingDialog.BulidDialog().dismiss();
                        isclose = true;
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Closes the dialog, which a retry may show after the 6-second timeout has run. The
                // no-network view is left to the timeout.
                LoadingDialog.BulidDialog().dismiss();
                if (!isAdded()) {
                    return;
                }
                // Failures are only logged. The list and the pull indicator are left as they are.
                LogUtil.e(getResources().getString(R.string.netErr));
            }
        });
    }

    /**
     * 里面网络刷新
     */
    protected void onrefresh() {
        LoadingDialog.BulidDialog().showDialog(getActivity());
        // Resetting isclose lets the success path close the dialog shown here. The one-shot timer
        // is not scheduled again.
        isclose = false;
        // Reloads the current pagenum and clears the list first, so the list then holds only that
        // page.
        getArticleList(pagenum, true,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops the 6-second task if it has not run yet, so it cannot post to a destroyed
            // fragment.
            timer.cancel();
        }
        // Drops the pending 1200 ms refresh runnables and any queued messages.
        handler.removeCallbacksAndMessages(null);
        // Frees the no-network image, which exists only if message 0 was handled.
        if(bitMap!=null&&!bitMap.isRecycled()){
            bitMap.recycle();
            bitMap = null;
            System.gc();
        }
    }
}
