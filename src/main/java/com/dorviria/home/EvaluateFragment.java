/*
 * Shows one game's comments, with a filter by rating level, page-by-page loading, per-rating
 * counts, likes and a way into writing a comment. onCreateView reads the game id and package name
 * from the fragment tagged "DATA" and starts the first list and count requests, and onResume
 * repeats both from page 1 for the current filter. Each server call posts through HttpUtils to
 * HttpManager.Comment, AES-decrypts the reply and parses it as JSON, where a Status of 1 means
 * success. The fields pagenum, level, Total_Page and load_num carry paging state between the tab
 * clicks, the pull-up handler and the callbacks. isclose links the loading dialog to the first
 * list reply or the timer.
 */
package com.dorviria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.PublishAdapter;
import com.dorviria.base.BaseFragment;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.entity.PublishInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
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

/**
 * 评论的页面
 *
 */
public class EvaluateFragment extends BaseFragment {
    private View view;
    private LinearLayout relaLaout;
    private Button all_btn;
    private LinearLayout goodpublish, lowerpublish, midlepublish;
    private LinearLayout mytopublish;

    private TextView good_value, midle_value, lower_value;
    /**
     * Both are set from the last successful list reply: Total_Page from its Total_Page field, and
     * load_num from the number of comments on that page. The pull-up handler reads both to decide
     * whether another page may exist.
     */
    private int Total_Page, load_num;

    private PublishAdapter publishAdapter;
    private List<PublishInfo> publishInfos;
    /**
     * The page last requested, starting at 1. It goes back to 1 on every tab click, resume or
     * like, goes up by one on each pull-up, and goes down again when a load-more request fails.
     */
    private int pagenum = 1;

    private Timer timer = null;
    /**
     * Set true once the loading dialog has been dismissed by the timer or a list reply. changColor
     * sets it false again when it reopens the dialog.
     */
    private boolean isclose = false;
    private PullToRefreshListView pullToListView;

    private ListView actualListView;

    private int gameid, userid;
    private String packageName;
    /**
     * Starts at 0, so the first load, and any resume before a tab is clicked, use the unfiltered
     * list.
     */
    private int level = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.evalatelist_layout, container, false);
        // initView must run after the inflate above because it searches that view. initEnvent must
        // follow initView because it attaches listeners to the views initView finds.
        initView();
        initEnvent();
        // Both values come from the arguments of another fragment registered under the tag "DATA".
        // That fragment must exist with those arguments before this view is created, because
        // findFragmentByTag returns null when no fragment has the tag.
        gameid = getFragmentManager().findFragmentByTag("DATA").getArguments().getInt("gameid");
        packageName = getFragmentManager().findFragmentByTag("DATA").getArguments().getString("packageName");
        // 评论列表
        CommentList(gameid, "", pagenum, true, false);
        // 评论统计
        GameCommentCount(gameid);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This dialog is closed by whichever happens first: the first successful list response or
        // the 6-second timer below. The isclose flag makes sure it is closed only once. A failed
        // list request closes it as well.
        LoadingDialog.BulidDialog().showDialog(getActivity());
        pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // 刷新时间
                PullToReflushTime.getPullToReflushTime(getActivity(), refreshView);
                // The paging work is posted to handler with a 1200 ms delay, so it runs on
                // handler's looper and not inside the listener callback.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pagenum++;
                        // A page of exactly ten comments is taken to mean more may follow.
                        // Example: with Total_Page 3 and ten items on page 2, pagenum becomes 3
                        // and page 3 is fetched. If page 3 also returns ten items, the next pull
                        // makes pagenum 4, which is above 3, so the toast shows instead.
                        if (load_num == 10 && pagenum <= Total_Page) {
                            // level holds the server Level value, not the tab index: 0 means all
                            // (""), 1 is negative, 2 is neutral and 3 is positive.
                            if (level == 0) {
                                CommentList(gameid, "", pagenum, false, true);
                            } else if (level == 1) {
                                CommentList(gameid, "1", pagenum, false, true);
                            } else if (level == 2) {
                                CommentList(gameid, "2", pagenum, false, true);
                            } else if (level == 3) {
                                CommentList(gameid, "3", pagenum, false, true);
                            }

                            // 评论统计
                            GameCommentCount(gameid);
                        } else {// 没有更多了，提示
                            Util.showToast(getActivity(), getResources().getString(R.string.data_not_more));
                        }
                        // This is sent whether or not a request went out, so the pull indicator
                        // resets right away. The list request itself finishes later in its own
                        // callback.
                        handler.sendEmptyMessage(0);
                    }
                }, 1200);

            }
        });

        // Only one Timer is made per fragment instance. Its task fires once, 6000 ms after this
        // point, on the Timer's own background thread.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                //避免数据还没加载出的时候外框dialog没有关闭
                if (!isclose) {
                    LoadingDialog.BulidDialog().dismiss();
                    isclose = true;
                }
            }
        }, 6000);
    }


    /**
     * Bound to the looper of the thread that constructs the fragment. What 0 is the only message
     * it handles, and it ends the pull-to-refresh animation.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                pullToListView.onRefreshComplete();
            }
        }
    };

    @Override
    public void initView() {
        // Read only here, so userid keeps the value it had when the view was built. Later actions
        // treat a value above zero as a logged-in user.
        userid = PreferencesUtils.getInt(getActivity(), "User_ID");
        publishInfos = new ArrayList<PublishInfo>();
        relaLaout = (LinearLayout) view.findViewById(R.id.evaluate_include);
        all_btn = (Button) relaLaout.findViewById(R.id.all);
        goodpublish = (LinearLayout) relaLaout.findViewById(R.id.goodpublish);
        midlepublish = (LinearLayout) relaLaout.findViewById(R.id.midlepublish);
        lowerpublish = (LinearLayout) relaLaout.findViewById(R.id.lowerpublish);
        mytopublish = (LinearLayout) relaLaout.findViewById(R.id.mytopublish);
        good_value = (TextView) relaLaout.findViewById(R.id.good_value);
        midle_value = (TextView) relaLaout.findViewById(R.id.midle_value);
        lower_value = (TextView) relaLaout.findViewById(R.id.lower_value);
        pullToListView = (PullToRefreshListView) view.findViewById(R.id.evalute_pull_refresh_list);
        // PULL_FROM_END means only a pull at the bottom of the list fires onRefresh. This fragment
        // uses that pull to fetch the next page, not to reload.
        pullToListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // The adapter and the divider height are set on this inner ListView, not on the
        // pull-to-refresh wrapper.
        actualListView = pullToListView.getRefreshableView();
    }

    @Override
    protected void initEnvent() {
        // One shared listener serves all five controls. It is also passed to PublishAdapter, which
        // is why it has a case for the row like control.
        goodpublish.setOnClickListener(listener);
        midlepublish.setOnClickListener(listener);
        lowerpublish.setOnClickListener(listener);
        all_btn.setOnClickListener(listener);
        mytopublish.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.all:
                    // The tab index passed to changColor differs from level. Positive is tab 1 but
                    // level 3, and negative is tab 3 but level 1.
                    changColor(0);
                    level = 0;
                    // Each tab resets to page 1 and cleans the list, but passes isLoadMore true.
                    // It therefore reuses the adapter built by an earlier call that had isLoadMore
                    // false, instead of creating a new one.
                    pagenum = 1;
                    CommentList(gameid, "", pagenum, true, true);
                    break;
                case R.id.goodpublish:
                    changColor(1);
                    level = 3;
                    pagenum = 1;
                    CommentList(gameid, "3", pagenum, true, true);
                    break;
                case R.id.midlepublish:
                    changColor(2);
                    level = 2;
                    pagenum = 1;
                    CommentList(gameid, "2", pagenum, true, true);
                    break;
                case R.id.lowerpublish:
                    changColor(3);
                    level = 1;
                    pagenum = 1;
                    CommentList(gameid, "1", pagenum, true, true);
                    break;
                case R.id.mytopublish:
                    // Commenting needs both the game's package installed and a logged-in user. The
                    // install check comes first, so a user who has neither sees the download
                    // message.
                    if (GameOpenTools.IsInstall(packageName, getActivity())) {
                        if (userid > 0) {
                            Intent intent = new Intent(getActivity(), CommentActivity.class);
                            intent.putExtra("gameid", gameid);
                            startActivity(intent);
                        } else {
                            Util.showToast(getActivity(), "亲,登录之后才能评论哦！");
                        }
                    } else {
                        Util.showToast(getActivity(), "亲,下载后才能评论哦！");
                    }
                    break;
                case R.id.zan_layout:
                    // The clicked view's tag must hold the PublishInfo of its row. That object
                    // supplies the comment id sent to the server.
                    PublishInfo publishInfo = (PublishInfo) v.getTag();
                    if (userid > 0) {
                        addCommentSupport(publishInfo.getRemark_id(), userid);
                    } else {
                        Util.showToast(getActivity(), "亲，登录后才能点赞哦！");
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onrefresh() {

    }

    private void GameCommentCount(int gameId) {
        HttpUtils httpUtils = new HttpUtils();
        // The 1 passed with the game id is sent as given. A failure is ignored, so the three
        // counts keep their last shown text.
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Comment,
                HomeHttpBiz.Comment(JointParams.GameCommentCount(1, gameId), getActivity()),
                new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    String decodeStr = AESCode.decrypt(responseInfo.result,
                            "YOUR_AES_KEY",
                            "YOUR_AES_IV");
                    LogUtil.d("评论统计:" + decodeStr);
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    int status = jsonObject.getInt("Status");
                    // Only a Status of 1 updates the labels; any other status, or a parse error,
                    // leaves them unchanged.
                    if (status == 1) {
                        good_value.setText(String.valueOf(jsonObject.getInt("PositiveCount")));
                        midle_value.setText(String.valueOf(jsonObject.getInt("NeutralCount")));
                        lower_value.setText(String.valueOf(jsonObject.getInt("NegativeCount")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // This reloads the current filter from page 1 with isLoadMore false, so a new adapter is
        // built. It also runs after returning from CommentActivity.
        pagenum = 1;
        if (level == 0) {
            CommentList(gameid, "", pagenum, true, false);
        } else if (level == 1) {
            CommentList(gameid, "1", pagenum, true, false);
        } else if (level == 2) {
            CommentList(gameid, "2", pagenum, true, false);
        } else if (level == 3) {
            CommentList(gameid, "3", pagenum, true, false);
        }
        // 评论统计
        GameCommentCount(gameid);
    }

    /**
     * @param Game_ID    游戏ID
     * @param Level      ""是全部，1差评，2中评，3好评
     * @param Page_Index 当前页
     * @param isClean    是否清空
     * @param isLoadMore 是否加载更多
     */
    private void CommentList(int Game_ID, String Level, int Page_Index, final boolean isClean, final boolean isLoadMore) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Comment,
                HomeHttpBiz.Comment(JointParams.CommentList(1, Game_ID, Level, Page_Index), getActivity()),
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        LoadingDialog.BulidDialog().dismiss();
                        // The dialog is dismissed before the isAdded check, so a detached fragment
                        // still closes it. The page rollback and the resource lookup come after
                        // the check because they need the fragment attached.
                        if (!isAdded()) {
                            return;
                        }
                        // A failed load-more (the only call that does not clean) gives its page
                        // number back, so the next pull asks for it again.
                        if (!isClean) {
                            pagenum--;
                        }
                        LogUtil.e(getResources().getString(R.string.netErr));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            String decodeStr = AESCode.decrypt(responseInfo.result,
                                    "YOUR_AES_KEY",
                                    "YOUR_AES_IV");
                            LogUtil.d("评论列表" + decodeStr);
                            JSONObject jsonObject = new JSONObject(decodeStr);
                            // Total_Page is read before Status is checked, so it updates even on a
                            // reply that is not a success. A missing field throws JSONException
                            // and skips the rest, but finally still runs.
                            Total_Page = jsonObject.getInt("Total_Page");
                            int status = jsonObject.getInt("Status");
                            if (status == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("CommentList");
                                // This page's size drives the pull-up check. An empty page gives
                                // 0, which stops further paging.
                                load_num = jsonArray.length();
                                // 切换数据的时候重新加载数据
                                if (isClean) {
                                    if (publishInfos != null) {
                                        // The list is emptied in place rather than replaced, so
                                        // the same object is kept.
                                        publishInfos.clear();
                                    }
                                }
                                // Each JSON item becomes one PublishInfo holding the id, text,
                                // reply count, user name, score, time and like count. A missing
                                // field throws and ends the loop, and the adapter is then not
                                // updated.
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject object = jsonArray.getJSONObject(j);
                                    PublishInfo publishInfo = new PublishInfo();
                                    publishInfo.setRemark_id(object.getInt("ID"));
                                    publishInfo.setRemark(object.getString("Content"));
                                    publishInfo.setPublishNum(object.getInt("ReplyNum"));
                                    publishInfo.setUserNickName(object.getString("User_Name"));
                                    publishInfo.setStarGrade(object.getInt("Score"));
                                    publishInfo.setTime(object.getString("AddDateTime"));
                                    publishInfo.setZanNum(object.getInt("SupportNum"));
                                    publishInfos.add(publishInfo);
                                }
                                // The isLoadMore true branch calls setDataChange on the adapter
                                // built earlier. It therefore needs an earlier successful call
                                // with isLoadMore false, such as the ones made by onCreateView and
                                // onResume.
                                if (!isLoadMore) {
                                    publishAdapter = new PublishAdapter(getActivity(), publishInfos, listener);
                                    actualListView.setDividerHeight(0);
                                    actualListView.setAdapter(publishAdapter);
                                } else {
                                    publishAdapter.setDataChange(publishInfos);
                                    publishAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // On a success callback the dialog is dismissed here, including when
                            // JSON parsing fails. onFailure closes it as well.
                            if (!isclose) {
                                LoadingDialog.BulidDialog().dismiss();
                                isclose = true;
                            }
                        }
                    }

                });
    }

    /*增长点赞数*/
    private void addCommentSupport(int RelID, int userid) {
        HttpUtils httpPost = new HttpUtils();
        // The stored BoxToken is sent with the comment id, the fixed 1 and the user id.
        String boxToken = PreferencesUtils.getString(getActivity(), "BoxToken");
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.Comment,
                HomeHttpBiz.Comment(JointParams.Support(RelID, 1, userid, boxToken), getActivity()),
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (!isAdded()) {
                            return;
                        }
                        Util.showToast(getActivity(), getResources().getString(R.string.netErr));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Both callbacks return early once the fragment is detached, because
                        // toasts and resource lookups need its activity.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            String decodeStr = AESCode.decrypt(responseInfo.result,
                                    "YOUR_AES_KEY",
                                    "YOUR_AES_IV");
                            JSONObject jsonObject = new JSONObject(decodeStr);
                            int Status = jsonObject.getInt("Status");
                            if (Status == 1) {//成功
                                // 评论列表，从第一页重新加载
                                pagenum = 1;
                                // After a successful like, the list for the current filter is
                                // fetched again from page 1 and cleaned, so the row's like count
                                // comes from the server. Level 3 becomes "3" and level 0 becomes
                                // an empty string. The count summary is not reloaded here.
                                CommentList(gameid, level == 0 ? "" : String.valueOf(level), pagenum, true, true);
                                Util.showToast(getActivity(), "点赞成功！");
                            } else {
                                Util.showToast(getActivity(), jsonObject.getString("Err_Msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
    }

    /**
     * Called on each tab click. It reopens the loading dialog and sets isclose false, so the next
     * list reply closes it. The timer is not scheduled again here, so only the list callbacks
     * close this dialog.
     */
    private void changColor(int index) {
        LoadingDialog.BulidDialog().showDialog(getActivity());
        isclose = false;
        // Index 0 greys all three label pairs, and 1, 2 and 3 turn the positive, neutral or
        // negative pair black. An index outside 0 to 3 only shows the dialog.
        if (index == 0) {
            textColor(R.color.lowblack, R.color.lowblack, R.color.lowblack);
        } else if (index == 1) {
            textColor(R.color.black, R.color.lowblack, R.color.lowblack);
        } else if (index == 2) {
            textColor(R.color.lowblack, R.color.black, R.color.lowblack);
        } else if (index == 3) {
            textColor(R.color.lowblack, R.color.lowblack, R.color.black);
        }
    }

    /**
     * color1, color2 and color3 are color resource ids, applied in order to the positive, neutral
     * and negative title and count. ContextCompat resolves them against getActivity, so the
     * fragment must be attached.
     */
    public void textColor(int color1, int color2, int color3) {
        ((TextView) relaLaout.findViewById(R.id.goodpublish_title)).setTextColor(ContextCompat.getColor(getActivity(), color1));
        good_value.setTextColor(ContextCompat.getColor(getActivity(), color1));
        ((TextView) relaLaout.findViewById(R.id.midlepublish_title)).setTextColor(ContextCompat.getColor(getActivity(), color2));
        midle_value.setTextColor(ContextCompat.getColor(getActivity(), color2));
        ((TextView) relaLaout.findViewById(R.id.lowerpublish_title)).setTextColor(ContextCompat.getColor(getActivity(), color3));
        lower_value.setTextColor(ContextCompat.getColor(getActivity(), color3));
    }

}
