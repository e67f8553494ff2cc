/*
 * Shows a paged article list in a pull-to-refresh list, for one class id and layout that
 * subclasses can replace. onCreateView requests page 1, and onActivityCreated shows the loading
 * dialog, starts a six-second no-network timer and installs the pull handlers. A pull-down reloads
 * page 1 into a cleared list, and a pull-up appends the next page while the last page was full.
 * getArticleList decrypts each response and appends ActionInfo items. It then either installs a
 * fresh animated adapter or notifies the existing one. The handler serves the timer (message 0)
 * and the refresh header (message 1).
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

public class AllAction extends Fragment {
    /**
     * 资讯分类 of the list, and the layout with its list and no-network layer; AllNews and
     * AllGonggao set their own.
     */
    protected int classId = 3;
    /**
     * These are read in onCreateView and initView, so a subclass must set them before onCreateView
     * runs.
     */
    protected int layoutId = R.layout.allaction, listId = R.id.all_action_gonggao_pull_refresh_list,
            nonetId = R.id.all_action_nonet_layout;
    private View view;
    private PullToRefreshListView pullToListView;
    private ListView actualListView;
    private List<ActionInfo> actionInfos;
    /**
     * pagenum is the last page asked for, loading_num the item count of the last page received,
     * and Total_Page the page count from the last response.
     */
    private int pagenum=1,loading_num,Total_Page;
    private ActionAdapter actionAdapter;
    private LinearLayout all_action_nonet_layout;
    private Timer timer=null;
    private boolean isclose=false;
    private Bitmap bitMap=null;
    private Handler handler=new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==0){
                bitMap= ReadBitmap.readBitMap(getActivity(),R.mipmap.nonet);
                all_action_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
            }else if (msg.what==1){
                pullToListView.onRefreshComplete();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(layoutId,container,false);
        initView();
        initEvent();
        // The first load neither clears the list nor counts as load-more, so it installs a new
        // adapter.
        getArticleList(pagenum,false,false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shown after the page-1 request was already sent from onCreateView; it is closed by
        // onSuccess's finally block, by onFailure, or by the timer below.
        LoadingDialog.BulidDialog().showDialog(getActivity());
        if(timer==null){
            timer=new Timer();
        }
        // If no response has set isclose within 6000 ms, the task closes the dialog and message 0
        // sets the no-network background.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(!isclose){
                    LoadingDialog.BulidDialog().dismiss();
                    isclose=true;
                    handler.sendEmptyMessage(0);
                }

            }
        },6*1000);
        pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToReflushTime.getPullToReflushTime(getActivity(),refreshView);
                // The reload starts after 1200 ms, and message 1 ends the refresh header right
                // after the request is sent, not when the response arrives.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagenum=1;
                        getArticleList(pagenum,true,false);
                        handler.sendEmptyMessage(1);
                    }
                },1200);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToReflushTime.getPullToReflushTime(getActivity(),refreshView);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagenum++;
                        // Another page is fetched only if the last page held exactly 10 items and
                        // the new pagenum is within Total_Page. Example: Total_Page 3, the
                        // previous page gave 10 items and pagenum goes from 2 to 3, so page 3
                        // loads; with 7 items the toast shows instead.
                        if (loading_num==10&&pagenum<=Total_Page){
                            getArticleList(pagenum,false,true);
                        }else{
                            Util.showToast(getActivity(),getResources().getString(R.string.data_not_more));
                        }
                        handler.sendEmptyMessage(1);
                    }
                },1200);
            }
        });
    }

    private void initView() {
        actionInfos=new ArrayList<>();
        all_action_nonet_layout= (LinearLayout) view.findViewById(nonetId);
        pullToListView= (PullToRefreshListView) view.findViewById(listId);
        // BOTH enables pull-down and pull-up, so both OnRefreshListener2 callbacks can fire.
        pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
        actualListView=pullToListView.getRefreshableView();
    }
    private void initEvent(){
        all_action_nonet_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onrefresh();
            }
        });
    }

    /**
     * 获取活动动态
     * @param Page_Index
     */
    private void getArticleList(int Page_Index, final boolean isClean, final boolean isLoadMore){
        HttpUtils httpUtils=new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,HttpManager.Article,
                HomeHttpBiz.ArticleList(classId,1,Page_Index,getActivity()),new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Returns before getActivity is used, because it gives null once the
                        // fragment is detached.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            String json= AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                            JSONObject jsonObject=new JSONObject(json);
                            int Status=jsonObject.getInt("Status");
                            // Read before the status check, so a response without Total_Page
                            // throws JSONException even when Status is not 1; finally still closes
                            // the dialog.
                            Total_Page=jsonObject.getInt("Total_Page");
                            if (Status==1){
                                JSONArray jsonArray=jsonObject.getJSONArray("ArticleList");
                                // The pull-up handler compares this count with 10 to decide
                                // whether more pages exist.
                                loading_num=jsonArray.length();
                                if(isClean&&actionInfos!=null){
                                    actionInfos.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    ActionInfo actionInfo=new ActionInfo();
                                    actionInfo.setID(jsonArray.getJSONObject(i).getInt("ID"));
                                    actionInfo.setTitle(jsonArray.getJSONObject(i).getString("Title"));
                                    actionInfo.setTime(jsonArray.getJSONObject(i).getString("AddDateTime"));
                                    actionInfos.add(actionInfo);
                                }
                                // The load-more path updates actionAdapter, so it needs an earlier
                                // successful non-load-more response to have created that adapter.
                                if(!isLoadMore){
                                    actionAdapter= new ActionAdapter(actionInfos,getActivity());
                                    AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(actionAdapter);
                                    actualListView.setDividerHeight(0);
                                    actualListView.setSelectionAfterHeaderView();
                                    animAdapter.setAbsListView(actualListView);
                                    actualListView.setAdapter(animAdapter);
                                }else{
                                    actionAdapter.setDataChange(actionInfos);
                                    actionAdapter.notifyDataSetChanged();
                                }
                                actualListView.setEmptyView(LayoutInflater.from(getActivity()).
                                        inflate(R.layout.activity_empty,null));
                            }
                            // Hidden on any parsed response, whatever its Status, so the
                            // no-network layer stays only when nothing came back.
                            all_action_nonet_layout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            // Closes the dialog once per load and stops the pending timer from
                            // showing the no-network background.
                            if(!isclose){
                                LoadingDialog.BulidDialog().dismiss();
                                isclose=true;
                            }
                        }
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        // Dismissed before the isAdded check so the dialog still closes when the
                        // fragment is detached.
                        LoadingDialog.BulidDialog().dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        LogUtil.e(getResources().getString(R.string.netErr));
                    }
                });
    }
    /**
     * 刷新数据
     */
    protected void onrefresh(){
        LoadingDialog.BulidDialog().showDialog(getActivity());
        isclose=false;
        // Reloads the current pagenum into a cleared list; after pull-ups this can be a page above
        // 1.
        getArticleList(pagenum,true,false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        // Drops delayed pull runnables and queued messages so none of them touch views after
        // destroy.
        handler.removeCallbacksAndMessages(null);
        if (bitMap!=null&&!bitMap.isRecycled()){
            bitMap.recycle();
            bitMap=null;
            System.gc();
        }
    }
}
