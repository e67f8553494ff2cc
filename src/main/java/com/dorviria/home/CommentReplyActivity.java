/*
 * Shows one comment as a list header with its paged replies below it, and lets the user like the
 * comment or a reply, or post a reply. onCreate reads the comment id, builds the views and fires
 * two independent POST requests. ReplyList fills the reply list and CommentDetail fills the
 * header; each response is AES-decrypted and then parsed as JSON. The shared isclose flag makes
 * the loading dialog close only once: on whichever comes first, a parsed response or a 6-second
 * timer. The timer path also posts message 0, which shows the no-network background. Pull
 * gestures, likes and successful posts reset or advance pagenum and reload through the same two
 * methods, while clicks change Comment_ID and ToReplyID for the next post.
 */
package com.dorviria.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.adapter.CommentReplyAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.PullToReflushTime;
import com.dorviria.core.ReadBitmap;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.entity.CommentReplyListInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentReplyActivity extends BaseActivity {
    private ImageView back;
    private LinearLayout remark_layout;
    private LinearLayout zan_layout;
    private EditText publish_edit;
    private Button publish_btn;
    private CommentReplyAdapter commentReplyAdapter;
    private PullToRefreshListView pullToListView;
    private ListView actualListView;
    private List<CommentReplyListInfo> commentReplyListInfos;
    private TextView playerNickName;// 昵称
    private RatingBar ratingBar;// 评分
    private TextView remark;// 评论
    private TextView time;// 时间
    private TextView remarkNum;// 评论回复数
    private TextView zanNum;// 点赞数
    /**
     * One-based page index of the reply list. Pull-down, a like, a posted reply and the initial
     * load use 1. Pull-up increments it before checking whether another page exists.
     */
    public int pagenum = 1;
    /**
     * Target of reply posts and list reloads. It starts equal to main_Comment_ID, but tapping a
     * reply row replaces it with that reply's Comment_ID.
     */
    private int Comment_ID;
    private int userid;//用户ID
    /**
     * Zero means the next post replies to the comment itself. Tapping a reply row sets it to that
     * reply's ID, and tapping the header's reply area sets it back to 0.
     */
    private int ToReplyID = 0;
    /**
     * Overwritten by every ReplyList response and read only by the pull-up check.
     */
    private int Total_Page;//总页数
    /**
     * Number of items in the last successful ReplyList response. Pull-up requests another page
     * only when this equals 10.
     */
    private int loading_num;
    /**
     * Becomes true once the loading dialog has been dismissed, by a response or by the timer. It
     * keeps the dismiss to a single call and sends message 0 only if no response came within 6
     * seconds.
     */
    private boolean isclose = false;
    /**
     * Never changes after onCreate, so a like always reloads the opened comment even after a reply
     * tap has changed Comment_ID.
     */
    private int main_Comment_ID;//点击进来的model中的comment_id
    private LinearLayout comment_nonet_layout;
    private Timer timer = null;
    /**
     * Loaded by handler message 0 for the no-network background and recycled in onDestroy.
     */
    private Bitmap bitMap = null;

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the onPause call so the analytics session covers only the time this screen
        // is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_reply);
        // 显示
        LoadingDialog.BulidDialog().showDialog(this);
        PushAgent.getInstance(this).onAppStart();
        // The extra key is read exactly as spelled. Without the extra the id is 0.
        main_Comment_ID = getIntent().getIntExtra("Commont_id", 0);
        Comment_ID = main_Comment_ID;
        // initViews must run before initEnvent and the requests, because both read the views and
        // the list it creates.
        initViews();
        initEnvent();
        // Both requests run concurrently and their responses can arrive in either order. isload
        // false here makes the first list response create the adapter.
        ReplyList(Comment_ID, pagenum, false, false);
        CommentDetail(Comment_ID);

        pullToListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                PullToReflushTime.getPullToReflushTime(CommentReplyActivity.this, refreshView);
                // After 1200 ms the page resets to 1 and the list is cleared and rebuilt. Message
                // 1 ends the refresh animation as soon as the request is sent, not when its
                // response arrives.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pagenum = 1;
                        ReplyList(Comment_ID, pagenum, true, false);
                        handler.sendEmptyMessage(1);
                    }
                }, 1200);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 记录最后刷新时间
                PullToReflushTime.getPullToReflushTime(CommentReplyActivity.this, refreshView);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        pagenum++;
                        // Example: Total_Page 3 and a full page 2 of 10 items makes pagenum 3, so
                        // page 3 is appended to the existing adapter. If page 2 held 7 items,
                        // pagenum still becomes 3 but only the "no more data" toast shows.
                        if (loading_num == 10 && pagenum <= Total_Page) {
                            ReplyList(Comment_ID, pagenum, false, true);
                        } else {
                            Util.showToast(CommentReplyActivity.this, getResources().getString(R.string.data_not_more));
                        }

                        handler.sendEmptyMessage(1);
                    }
                }, 1200);
            }
        });
        if (timer == null) {
            timer = new Timer();
        }
        // Fallback after 6000 ms. The task runs on the timer thread, so the image loading is
        // handed to the handler as message 0 to run on the handler's looper.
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

    // 初始化控件
    @Override
    protected void initViews() {
        // Click handlers treat any value not above 0 as logged out and refuse likes and posts.
        userid = PreferencesUtils.getInt(this, "User_ID");
        commentReplyListInfos = new ArrayList<>();

        // Inflated without a parent and added as a list header, so the comment scrolls together
        // with its replies. The reply and like areas wired in initEnvent live inside this header.
        View evaluate_head = LayoutInflater.from(this).inflate(R.layout.review_item, null);
        playerNickName = (TextView) evaluate_head.findViewById(R.id.review_username);
        ratingBar = (RatingBar) evaluate_head.findViewById(R.id.remark_ratingBar1);
        remark = (TextView) evaluate_head.findViewById(R.id.remark);
        time = (TextView) evaluate_head.findViewById(R.id.remark_time);
        remarkNum = (TextView) evaluate_head.findViewById(R.id.remark_num);
        zanNum = (TextView) evaluate_head.findViewById(R.id.zan_num);
        remark_layout = (LinearLayout) evaluate_head.findViewById(R.id.remark_layout);
        zan_layout = (LinearLayout) evaluate_head.findViewById(R.id.zan_layout);


        pullToListView = (PullToRefreshListView) findViewById(R.id.comment_pull_refresh_list);
        // BOTH enables pull-down refresh and pull-up loading of the next page.
        pullToListView.setMode(PullToRefreshBase.Mode.BOTH);
        actualListView = pullToListView.getRefreshableView();
        // The header is added before any adapter is set, which older ListView versions require.
        actualListView.addHeaderView(evaluate_head);
        actualListView.setDividerHeight(0);

        back = (ImageView) findViewById(R.id.back);
        ((TextView)findViewById(R.id.title_name)).setText("回复列表");
        publish_edit = (EditText) findViewById(R.id.publish_edit);
        publish_btn = (Button) findViewById(R.id.publish_btn);

        comment_nonet_layout = (LinearLayout) findViewById(R.id.comment_nonet_layout);
    }

    @Override
    protected void initEnvent() {
        // Every click goes through the one listener, which switches on view id. The adapter gets
        // the same listener for its reply-row and reply-like views.
        back.setOnClickListener(listener);
        remark_layout.setOnClickListener(listener);
        zan_layout.setOnClickListener(listener);
        publish_btn.setOnClickListener(listener);
        comment_nonet_layout.setOnClickListener(listener);
    }

    /**
     * @param RelID   评论ID/回复ID
     * @param RelType 关联类型  1：评论  2：评论回复
     * @param userid  用户id
     * @function 点赞
     */
    private void addCommentSupport(int RelID, int RelType, int userid) {
        // RelType 1 likes a comment and 2 likes a reply, with the token read from preferences. A
        // network failure is ignored without feedback.
        HttpUtils httpPost = new HttpUtils();
        String boxToken = PreferencesUtils.getString(
                CommentReplyActivity.this, "BoxToken");
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.Comment, HomeHttpBiz
                        .Comment(JointParams.Support(RelID, RelType, userid, boxToken), getApplication()),
                new RequestCallBack<String>() {

                    @Override
                    public void onFailure(HttpException error, String msg) {


                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject jsonObject;
                        int Status;
                        try {
                            String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
                                    "AES_IV_PLACEHOLDER");
                            jsonObject = new JSONObject(decodeStr);
                            Status = jsonObject.getInt("Status");
                            // On success the list is emptied and page 1 of the opened comment is
                            // reloaded with isClean and isload both true. That reuses the adapter
                            // made by an earlier first load, and the header is refetched so the
                            // like count updates.
                            if (Status == 1) {
                                if (commentReplyListInfos != null) {
                                    commentReplyListInfos.clear();
                                }
                                pagenum = 1;
                                ReplyList(main_Comment_ID, pagenum, true, true);
                                CommentDetail(main_Comment_ID);

                                Util.showToast(CommentReplyActivity.this, "点赞成功!");
                            } else {
                                // Any status other than 1 shows the server's Err_Msg as a toast.
                                String err_Msg = jsonObject.getString("Err_Msg");
                                Util.showToast(CommentReplyActivity.this, err_Msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * @param Comment_ID 当前的评论ID
     * @param ToReplyID  如果为0,表示直接回复楼主.否则，这里是回复的评论ID
     * @param Content    发表的内容
     * @param userid     用户id
     * @function 评论添加回复
     */
    private void CommentAddReply(final int Comment_ID, int ToReplyID, String Content, int userid) {
        // Posts the text as a reply to Comment_ID, or to the reply ToReplyID when that is not 0. A
        // network failure shows the netErr string.
        HttpUtils httpPost = new HttpUtils();
        String boxToken = PreferencesUtils.getString(
                CommentReplyActivity.this, "BoxToken");
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.Comment, HomeHttpBiz
                        .Comment(JointParams.AddReply(Comment_ID, ToReplyID, Content, userid, boxToken),
                                CommentReplyActivity.this),
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Util.showToast(CommentReplyActivity.this, getResources().getString(R.string.netErr));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject jsonObject;
                        try {

                            String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
                                    "AES_IV_PLACEHOLDER");
                            System.out.println("返回结果" + decodeStr);
                            jsonObject = new JSONObject(decodeStr);
                            int Status = jsonObject.getInt("Status");
                            // Success reloads page 1 through the existing adapter and refreshes
                            // the header's reply count. It uses this call's Comment_ID, which may
                            // come from a tapped reply, and then clears the input box.
                            if (Status == 1) {
                                commentReplyListInfos.clear();
                                pagenum = 1;
                                ReplyList(Comment_ID, pagenum, true, true);
                                CommentDetail(Comment_ID);
                                publish_edit.setText("");
                                Util.showToast(CommentReplyActivity.this, "回复成功!");
                            } else {
                                String err_Msg = jsonObject.getString("Err_Msg");
                                Util.showToast(CommentReplyActivity.this, err_Msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * @param Comment_ID 评论ID
     * @function 评论详情
     */
    private void CommentDetail(int Comment_ID) {
        // Unlike the like and reply requests, this one sends no token. A failure leaves the header
        // fields blank or unchanged.
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(JointParams
                .CommentDetail(Comment_ID), this), new RequestCallBack<String>() {

            @Override
            public void onFailure(HttpException error, String msg) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {


                int status;
                try {
                    String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
                            "AES_IV_PLACEHOLDER");
                    System.out.println("回复详情" + decodeStr);
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    status = jsonObject.getInt("Status");
                    if (status == 1) {
                        JSONObject object = jsonObject.getJSONObject("Comment");
                        playerNickName.setText(object.getString("User_Name"));
                        // Score is read as an int, so the rating bar only ever shows whole stars.
                        ratingBar.setRating(object.getInt("Score"));
                        remark.setText(object.getString("Content"));
                        time.setText(object.getString("AddDateTime"));
                        remarkNum.setText(String.valueOf(object.getInt("ReplyNum")));
                        zanNum.setText(String.valueOf(object.getInt("SupportNum")));
                    }
                    // Any response that decrypts and parses hides the no-network layout, even one
                    // whose status is not 1. A JSONException before this line leaves the layout
                    // and the dialog as they were.
                    comment_nonet_layout.setVisibility(View.GONE);
                    if (!isclose) {
                        LoadingDialog.BulidDialog().dismiss();
                        isclose = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @param Comment_ID
     * @param Page_Index
     * @function 评论回复列表
     */
    private void ReplyList(int Comment_ID, int Page_Index, final boolean isClean, final boolean isload) {
        // isClean decides whether the list is cleared before this page is appended, and isload
        // decides whether the existing adapter is refreshed or a new one is made. Pull-down passes
        // (true, false), pull-up (false, true), and a like or post (true, true).
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, HttpManager.Comment,
                HomeHttpBiz.Comment(JointParams.ReplyList(Comment_ID, Page_Index), CommentReplyActivity.this),
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {


                        int status;
                        try {
                            String decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
                                    "AES_IV_PLACEHOLDER");
                            LogUtil.d("评论回复列表" + decodeStr);
                            JSONObject jsonObject = new JSONObject(decodeStr);
                            status = jsonObject.getInt("Status");
                            // Read before the status check, so a response without Total_Page
                            // throws and skips the whole page. The finally block still dismisses
                            // the dialog.
                            Total_Page = jsonObject.getInt("Total_Page");
                            if (status == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("ReplyList");
                                // Only updated on status 1, so a failed page keeps the previous
                                // count for the next pull-up check.
                                loading_num = jsonArray.length();
                                if (isClean && commentReplyListInfos!=null){
                                    commentReplyListInfos.clear();
                                }
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject object = jsonArray.getJSONObject(j);
                                    CommentReplyListInfo commentReplyListInfo = new CommentReplyListInfo();
                                    commentReplyListInfo.setAddDateTime(object.getString("AddDateTime"));
                                    commentReplyListInfo.setChildNum(object.getInt("ChildNum"));
                                    commentReplyListInfo.setComment_ID(object.getInt("Comment_ID"));
                                    commentReplyListInfo.setContent(object.getString("Content"));
                                    commentReplyListInfo.setFloor(object.getInt("Floor"));
                                    commentReplyListInfo.setID(object.getInt("ID"));
                                    // The server's User_Name field is stored through
                                    // setMU_UserName.
                                    commentReplyListInfo.setMU_UserName(object.getString("User_Name"));
                                    commentReplyListInfo.setSupportNum(object.getInt("SupportNum"));
                                    commentReplyListInfo.setToFloor(object.getInt("ToFloor"));
                                    commentReplyListInfo.setToReplyID(object.getInt("ToReplyID"));
                                    commentReplyListInfos.add(commentReplyListInfo);
                                }
                                // A new adapter is built on the same list instance. The other
                                // branch hands that list to the existing adapter and redraws it.
                                if (!isload) {
                                    commentReplyAdapter = new CommentReplyAdapter(CommentReplyActivity.this,
                                            commentReplyListInfos,listener);
                                    actualListView.setDividerHeight(0);
                                    actualListView.setAdapter(commentReplyAdapter);
                                } else {
                                    commentReplyAdapter.setDataChange(commentReplyListInfos);
                                    commentReplyAdapter.notifyDataSetChanged();
                                }

                            }
                            comment_nonet_layout.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            // Placed in finally so the dialog closes even when parsing fails,
                            // unless the timer already closed it.
                            if (!isclose) {
                                LoadingDialog.BulidDialog().dismiss();
                                isclose = true;
                            }
                        }
                    }
                });
    }

    // 监听事件
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comment_nonet_layout:
                    onrefresh();
                    break;
                case R.id.back:
                    CommentReplyActivity.this.finish();
                    break;
                case R.id.remark_layout:
                    // Makes the next post a reply to the comment itself. The input box is focused
                    // first so the keyboard toggle opens it for that field.
                    ToReplyID = 0;
                    publish_edit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) publish_edit.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    break;
                case R.id.review_layout:
                    publish_edit.requestFocus();
                    InputMethodManager imm1 = (InputMethodManager) publish_edit.getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm1.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    // The row's tag holds its CommentReplyListInfo. Copying its Comment_ID and ID
                    // makes the next publish target that reply.
                    CommentReplyListInfo commentReplyListInfo = (CommentReplyListInfo) v.getTag();
                    Comment_ID = commentReplyListInfo.getComment_ID();
                    ToReplyID = commentReplyListInfo.getID();
                    break;
                case R.id.zan_layout://点赞当前评论
                    if (userid > 0) {
                        // Uses the current Comment_ID, which a reply tap may have changed, with
                        // type 1.
                        addCommentSupport(Comment_ID, 1, userid);
                    } else {
                        Util.showToast(CommentReplyActivity.this, "亲,登录之后才能点赞");
                    }
                    break;
                case R.id.publish_btn:
                    String content = publish_edit.getText().toString();
                    // Empty input is rejected before the login check. Both checks happen locally,
                    // so nothing is sent in either case.
                    if (ValidateUtilImpl.isEmpty(content)) {
                        Util.showToast(CommentReplyActivity.this, "评论内容不能为空!");
                    } else {
                        if (userid > 0) {
                            LogUtil.d("Comment_ID:"+Comment_ID+"ToReplyID:"+ToReplyID);
                            CommentAddReply(Comment_ID, ToReplyID, content, userid);
                        } else {
                            Util.showToast(CommentReplyActivity.this, "登录后才能评论哦!");
                        }
                    }
                    break;
                case R.id.review_zan_layout://点赞回复列表数据
                     // Likes the tapped reply by its own ID with type 2, read from the row's tag
                     // like the reply case above.
                     CommentReplyListInfo replyInfo = (CommentReplyListInfo) v.getTag();
                    if (userid > 0) {
                        addCommentSupport(replyInfo.getID(), 2, userid);
                    } else {
                        Util.showToast(CommentReplyActivity.this, "亲,登录之后才能点赞");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onrefresh() {
        // Reached by tapping the no-network layout. It reloads only the current pagenum into a new
        // adapter, so from page 3 just page 3's replies remain.
        ReplyList(Comment_ID, pagenum, true, false);
        CommentDetail(Comment_ID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the no-network image, which exists only if message 0 ran. System.gc then requests
        // a collection.
        if (bitMap != null && !bitMap.isRecycled()) {
            bitMap.recycle();
            System.gc();
        }
    }

    //延迟处理
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                pullToListView.onRefreshComplete();
            } else if (msg.what == 0) {
                // The image is loaded here rather than in the timer task, so the view is only
                // touched on the handler's looper.
                bitMap = ReadBitmap.readBitMap(CommentReplyActivity.this, R.mipmap.nonet);
                comment_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
            }
        }
    };
}
