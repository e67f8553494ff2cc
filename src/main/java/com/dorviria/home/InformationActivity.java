/*
 * Shows one article screen. On creation it posts a request for the article and decrypts the AES
 * reply into JSON. It then fills a ListView whose three header views hold the title block, a
 * WebView with the article HTML, and a game card with related-article links; the list rows are
 * comments. Posting a comment or liking one sends its own POST, and on success reruns the article
 * request in comment-only mode to rebuild the rows. A Runnable on a main-thread Handler polls the
 * download manager at a fixed interval, mirroring the matching download on the game card, until
 * onDestroy removes it.
 */
package com.dorviria.home;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.lidroid.xutils.util.LogUtils;
import com.sylelin.testxutils.download.DownloadInfos;
import com.sylelin.testxutils.download.DownloadManager;
import com.sylelin.testxutils.download.DownloadRequestCallBack;
import com.sylelin.testxutils.download.DownloadService;
import com.dorviria.adapter.ArticleCommentAdapter;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.GameOpenTools;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.entity.Articcle;
import com.dorviria.entity.DownloadInfo;
import com.dorviria.entity.PublishInfo;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.usercenter.LoginActivity;
import com.dorviria.wy93sy.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mirenor.Constants;
import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on BaseActivity to declare initViews, initEnvent and onrefresh; onCreate calls the first
 * two itself, in that order, because the listeners need the views found first.
 */
public class InformationActivity extends BaseActivity {

    private WebView webView;//网页
    /**
     * title_name is the toolbar caption taken from the launching Intent, while article_title,
     * article_updatetime and Hits live in the first list header and are filled from the server
     * reply.
     */
    private TextView title_name, article_title, article_updatetime, Hits;
    private ListView listView;
    private ImageView back;
    private DownloadManager downloadManager;
    /**
     * Logged-in user id read from preferences; every login-gated action treats a value above zero
     * as logged in, so 0 or a negative value means anonymous.
     */
    private int userid;
    /**
     * Game id from the reply's GameDetail; a value of zero or less hides the game card, and the
     * value is reported when a download is started.
     */
    private int gameId;
    /**
     * Built fresh on each full article load and read by the download button and progress-bar
     * clicks; its fields stay unset when the reply has no game.
     */
    private DownloadInfo download;
    /**
     * Article id from the Intent, defaulting to 0 when the extra is absent; reused when posting a
     * comment and when reloading comments.
     */
    private int Article_ID;
    private EditText article_publish_edit;
    private Button article_publish_btn;
    /**
     * Related articles from the last full load, cleared and refilled each time so that the click
     * handlers can look up entries by position.
     */
    private List<Articcle> articleList;

    /**
     * Key and IV passed to AESCode.decrypt for every server reply in this class, so all four
     * response handlers depend on both staying in step with the server.
     */
    private static final String APP_KEY_DES = "YOUR_AES_KEY";//AES解密的key
    private static final String IV = "YOUR_AES_IV";  //偏移量 AES解密的key

    /**
     * Raw HTML of the article body from the reply's Info field, wrapped with an image style before
     * loading into the WebView.
     */
    private String data;

    private ArticleCommentAdapter articleCommentAdapter;
    /**
     * Backing list for the comment adapter; it is appended to on each load and cleared first only
     * when the caller asks for a clean reload.
     */
    private List<PublishInfo> publishInfos;

    //游戏列表
    private RelativeLayout game_item;
    private ImageView game_icon;
    private TextView game_name, game_info;
    /**
     * Snapshot of the download manager's list, refreshed on each polling tick; the progress-bar
     * click iterates this same snapshot.
     */
    private List<DownloadInfos> downloadInfos;
    private ProgressBar game_progress;
    private Button game_download;
    private TextView download_state;
    private LinearLayout article_layout;
    private LinearLayout RelatedComm;
    private RelativeLayout articleComm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, because initViews looks up views such as the ListView and
        // back button in this layout.
        setContentView(R.layout.article_comment);
        PushAgent.getInstance(this).onAppStart();
        // 设置小键盘不自动弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        initViews();
        //获取文章ID
        Intent intent = getIntent();
        // Read after initViews but before initEnvent and the network call, so the request below
        // uses this id.
        Article_ID = intent.getIntExtra("Article_ID", 0);
        String Class_Name = intent.getStringExtra("Class_Name");
        title_name.setText(Class_Name);
        initEnvent();

        // Zoom is switched on here and off again a few lines below; the later call wins, so the
        // page is not zoomable.
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(false);

        webView.clearCache(true);
        // JavaScript and DOM storage are enabled so script in the article HTML can run inside the
        // WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // SINGLE_COLUMN layout, together with the width:100% image style added at load time, keeps
        // article content within the screen width.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        LogUtil.d("文章内容:" + data);
        // Index 0 requests the full article, with isClean and isLoadMore both false, so the
        // comment list is not cleared and a new adapter is created.
        articleData(Article_ID, 0, false, false);
        //在主线程开始刷新下载状态
        handler.post(runnable);
    }

    @Override
    protected void initViews() {

        // Read here and again in onRestart, so a login done in LoginActivity takes effect when the
        // user comes back to this screen.
        userid = PreferencesUtils.getInt(this, "User_ID");
        downloadManager = DownloadService.getDownloadManager(this);
        articleList = new ArrayList<Articcle>();
        publishInfos = new ArrayList<PublishInfo>();
        // The three headers are inflated with no parent and attached to the ListView below, so
        // their child views must be found through these View objects rather than through
        // findViewById on the activity.
        View head_title = LayoutInflater.from(this).inflate(R.layout.article_title_layout, null);
        View evaluate_head = LayoutInflater.from(this).inflate(R.layout.activity_information, null);
        View game_article = LayoutInflater.from(this).inflate(R.layout.article_comment_item_two, null);

        /**
         * 展示网页
         */

            webView = (WebView) evaluate_head.findViewById(R.id.actioninfo);
            listView = (ListView) findViewById(R.id.articlecomment_listview);
            // Headers are added before any adapter is set; older Android releases accept header
            // views only before setAdapter, and articleData sets the adapter later. The order of
            // the three calls fixes the on-screen order: title, article body, game card.
            listView.addHeaderView(head_title);
            listView.addHeaderView(evaluate_head);//文章详情

            listView.addHeaderView(game_article);//游戏
            listView.setHeaderDividersEnabled(false);


        back = (ImageView) findViewById(R.id.back);
        title_name = (TextView) findViewById(R.id.title_name);
        // These fields come from the title header, not the activity layout, which is why
        // head_title.findViewById is used.
        article_title = (TextView) head_title.findViewById(R.id.article_title);
        article_updatetime = (TextView) head_title.findViewById(R.id.article_updatetime);
        Hits = (TextView) head_title.findViewById(R.id.Hits);
        article_publish_edit = (EditText) findViewById(R.id.article_publish_edit);
        // Focus goes to the comment box, but the soft input mode set in onCreate keeps the
        // keyboard closed until the user taps it.
        article_publish_edit.requestFocus();
        article_publish_btn = (Button) findViewById(R.id.article_publish_btn);
        // All game-card and related-article views belong to the third header, game_article.
        game_item = (RelativeLayout) game_article.findViewById(R.id.download_game_item1);
        game_icon = (ImageView) game_article.findViewById(R.id.game_icon1);
        game_name = (TextView) game_article.findViewById(R.id.game_name1);
        game_info = (TextView) game_article.findViewById(R.id.game_content1);
        game_progress = (ProgressBar) game_article.findViewById(R.id.downLoad_game_ProgressBar1);
        game_download = (Button) game_article.findViewById(R.id.download_btn2);
        download_state = (TextView) game_article.findViewById(R.id.downLoad_game_state2);
        article_layout = (LinearLayout) game_article.findViewById(R.id.article_layout1);
        RelatedComm = (LinearLayout) game_article.findViewById(R.id.RelatedComm);
        articleComm = (RelativeLayout) game_article.findViewById(R.id.articleComm);
    }

    @Override
    protected void initEnvent() {
        // The same listener object is also handed to ArticleCommentAdapter, which is how like taps
        // inside comment rows reach the article_zan_layout case.
        back.setOnClickListener(listener);
        game_download.setOnClickListener(listener);
        article_publish_btn.setOnClickListener(listener);
        game_progress.setOnClickListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause below so the analytics session brackets the time this
        // screen is visible.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onrefresh() {

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Loads the article and its comments from one encrypted POST. index 0 fills the headers, game
     * card, related links and comments; index 1 only rebuilds comments and scrolls to the end.
     * isClean empties publishInfos before adding, so reloads do not duplicate rows. isLoadMore
     * reuses the existing adapter instead of creating one, so it must only be true after an
     * index-0 load has set articleCommentAdapter. The caller-side Article_ID parameter shadows the
     * field.
     */
    private void articleData(int Article_ID, final int index, final boolean isClean, final boolean isLoadMore) {

        HttpUtils httpUtils = new HttpUtils();
        // The body is built by HomeHttpBiz.UI with the action name ArticleDetail and this article
        // id; the reply arrives on the callback and is handled there.
        httpUtils.send(HttpMethod.POST, HttpManager.UI, HomeHttpBiz.UI("ArticleDetail", -1, -1, Article_ID, "", this), new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                // A network failure is only logged, so the headers keep their layout defaults and
                // no comments appear.
                LogUtil.e(InformationActivity.this.getResources().getString(R.string.netErr));
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    // The reply body is AES ciphertext; it must be decrypted with the shared key
                    // and IV before it can be parsed as JSON.
                    String decodeStr = AESCode.decrypt(response.result, APP_KEY_DES, IV);

                    System.out.println("文章详情：" + decodeStr);
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    int Status = jsonObject.getInt("Status");
                    // Only Status 1 is handled; any other status leaves the screen unchanged
                    // without a message.
                    if (Status == 1) {
                        //请求文章详情和评论
                        if (index == 0) {
                            JSONObject object = jsonObject.getJSONObject("ArticleDetail");
                            LogUtil.i("文章内容info:" + object.getString("Info"));
                            article_title.setText(object.getString("Title"));
                            article_updatetime.setText("时间:" + object.getString("AddDateTime"));
                            Hits.setText(object.getInt("Hits") + "个人浏览过");

                            data = object.getString("Info");

                            // A null base URL means relative links in the HTML have no base; the
                            // prepended style stretches every image to the WebView width with
                            // proportional height.
                            webView.loadDataWithBaseURL(null, "<style type=\"text/css\">img{width:100%;height:auto}</style>" + data, "text/html", "UTF-8", null);
                            download = new DownloadInfo();
                            JSONObject game = jsonObject.getJSONObject("GameDetail");
                            // getInt throws if GameDetail or ID is missing, and the catch below
                            // then stops the rest of this block, so comments and related links
                            // would not be shown either.
                            gameId = game.getInt("ID");

                            if (gameId > 0) {
                                //返回游戏信息
                                String name = game.getString("Name");
                                String url = game.getString("DownUrl");
                                String NavInfo = game.getString("NavInfo");
                                String PackageName = game.getString("PackageName");
                                download.setGameName(name);
                                download.setGameDownUrl(url);
                                download.setGameIconUrl(game.getString("Icon"));
                                download.setNavInfo(NavInfo);
                                download.setPackageName(PackageName);
                                ImageLoader.getInstance().displayImage(game.getString("Icon"), game_icon);
                                game_name.setText(name);
                                game_info.setText(NavInfo);

                                // The button label depends on whether the game's package is
                                // already installed: open if installed, download otherwise.
                                if (GameOpenTools.IsInstall(PackageName, InformationActivity.this)) {
                                    game_download.setText("打开");
                                } else {
                                    game_download.setText("下载");
                                }
                            } else {
                                //隐藏游戏列表
                                game_item.setVisibility(View.GONE);
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("CommentList");
                            // On the first load isClean is false, so comments are simply appended
                            // to the empty list.
                            if (publishInfos != null && isClean) {
                                publishInfos.clear();
                            }
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject commentJson = jsonArray.getJSONObject(j);
                                PublishInfo publishInfo = new PublishInfo();
                                publishInfo.setUserNickName(commentJson.getString("User_Name"));
                                publishInfo.setPublishNum(commentJson.getInt("ReplyNum"));
                                publishInfo.setRemark(commentJson.getString("Content"));
                                publishInfo.setRemark_id(commentJson.getInt("ID"));
                                publishInfo.setTime(commentJson.getString("AddDateTime"));
                                publishInfo.setZanNum(commentJson.getInt("SupportNum"));
                                publishInfos.add(publishInfo);
                            }

                            // With no comments the comment section header is hidden; it is never
                            // shown again by this method once hidden.
                            if (publishInfos.size() == 0) {
                                //隐藏评论 为0的时候
                                articleComm.setVisibility(View.GONE);
                            }


                            // Initial load creates the adapter and attaches it; a reload passes
                            // the same list to setDataChange and notifies, keeping the header
                            // views and scroll state.
                            if (!isLoadMore) {
                                articleCommentAdapter = new ArticleCommentAdapter(InformationActivity.this, publishInfos, listener);
                                listView.setAdapter(articleCommentAdapter);
                            } else {
                                articleCommentAdapter.setDataChange(publishInfos);
                                articleCommentAdapter.notifyDataSetChanged();
                            }

                            JSONArray relatedArticles = jsonObject.getJSONArray("RelatedArticleList");

                            // Cleared so that positions used by the click handlers below match the
                            // TextViews built from this reply.
                            if (articleList != null) {
                                articleList.clear();
                            }
                            for (int k = 0; k < relatedArticles.length(); k++) {
                                Articcle article = new Articcle();
                                article.setId(relatedArticles.getJSONObject(k).getInt("ID"));
                                article.setTitle(relatedArticles.getJSONObject(k).getString("Title"));
                                articleList.add(article);
                            }

                            if (articleList != null && articleList.size() > 0) {
                                for (int k = 0; k < articleList.size(); k++) {
                                    // Copied into a final local so each click handler captures its
                                    // own index; for example, with two related articles the second
                                    // TextView opens articleList.get(1).
                                    final int position = k;
                                    TextView tv = new TextView(InformationActivity.this);
                                    tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                    tv.setPadding(20, 10, 0, 0);
                                    tv.setGravity(Gravity.CENTER_VERTICAL);
                                    tv.setTextColor(ContextCompat.getColor(InformationActivity.this, R.color.text_color));
                                    tv.setText(articleList.get(position).getTitle());
                                    tv.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent i = new Intent(InformationActivity.this, InformationActivity.class);
                                            // NEW_TASK starts the related article as a new
                                            // activity on top, passing its id and using its title
                                            // as the toolbar caption.
                                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            i.putExtra("Article_ID", articleList.get(position).getId());
                                            i.putExtra("Class_Name", articleList.get(position).getTitle());
                                            startActivity(i);
                                        }
                                    });
                                    article_layout.addView(tv);
                                }
                            } else {
                                // With no related articles the whole related-article block is
                                // hidden.
                                RelatedComm.setVisibility(View.GONE);
                            }
                        } else if (index == 1) {
                            // Comment-only reload after posting or liking; callers pass isClean
                            // and isLoadMore as true, so the list is emptied and refilled in
                            // place.
                            JSONArray jsonArray = jsonObject.getJSONArray("CommentList");
                            if (publishInfos != null && isClean) {
                                publishInfos.clear();
                            }
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject commentJson = jsonArray.getJSONObject(j);
                                PublishInfo publishInfo = new PublishInfo();
                                publishInfo.setUserNickName(commentJson.getString("User_Name"));
                                publishInfo.setPublishNum(commentJson.getInt("ReplyNum"));
                                publishInfo.setRemark(commentJson.getString("Content"));
                                publishInfo.setRemark_id(commentJson.getInt("ID"));
                                publishInfo.setTime(commentJson.getString("AddDateTime"));
                                publishInfo.setZanNum(commentJson.getInt("SupportNum"));
                                publishInfos.add(publishInfo);
                            }


                            if (!isLoadMore) {
                                articleCommentAdapter = new ArticleCommentAdapter(InformationActivity.this, publishInfos, listener);
                                listView.setAdapter(articleCommentAdapter);
                            } else {
                                articleCommentAdapter.setDataChange(publishInfos);
                                articleCommentAdapter.notifyDataSetChanged();
                            }
                            // Scrolls to the adapter's last position so the newest comments are in
                            // view after posting.
                            listView.setSelection(articleCommentAdapter.getCount() - 1);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-reads the stored user id, so returning from the login screen unlocks commenting,
        // likes and downloads without recreating the activity.
        userid = PreferencesUtils.getInt(this, "User_ID");
    }


    /**
     * 发布评论
     *
     * @param RelID
     * @param RelType
     * @param Score
     * @param Content
     * @param userid
     */
    private void CommentAdd(int RelID, int RelType, int Score, String Content, int userid) {
        HttpUtils httpPost = new HttpUtils();
        String boxToken = PreferencesUtils.getString(InformationActivity.this, "BoxToken");
        // Parameters are assembled by JointParams.AddComment and then wrapped by
        // HomeHttpBiz.Comment before sending to the comment endpoint.
        httpPost.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(JointParams.AddComment(RelID, RelType, Score, Content, userid, boxToken), this), new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                Util.showToast(InformationActivity.this, ("网络连接失败了，请检查网络后重试！"));
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    String decodeStr;
                    decodeStr = AESCode.decrypt(response.result, APP_KEY_DES, IV);

                    JSONObject jsonObject = new JSONObject(decodeStr);
                    int Status = jsonObject.getInt("Status");
                    if (Status == 1) {
                        Util.showToast(InformationActivity.this, ("评论成功！"));
                        //刷新评论数据
                        articleData(Article_ID, 1, true, true);
                        //将刚刚评论设置成空
                        article_publish_edit.setText("");
                    } else {
                        Util.showToast(InformationActivity.this, jsonObject.getString("Err_Msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * 添加评论点赞
     *
     * @param RelID
     * @param userid
     */
    private void addCommentSupport(int RelID, int userid) {
        HttpUtils httpPost = new HttpUtils();
        String boxToken = PreferencesUtils.getString(InformationActivity.this, "BoxToken");
        // The second argument to JointParams.Support is fixed at 1 for every like sent from this
        // screen.
        httpPost.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(JointParams.Support(RelID, 1, userid, boxToken), this), new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                Util.showToast(InformationActivity.this, InformationActivity.this.getResources().getString(R.string.netErr));
            }

            @Override
            public void onSuccess(ResponseInfo<String> response) {
                try {
                    String decodeStr = AESCode.decrypt(response.result, APP_KEY_DES, IV);
                    Log.i("添加点赞", decodeStr);
                    JSONObject jsonObject = new JSONObject(decodeStr);
                    int Status = jsonObject.getInt("Status");
                    if (Status == 1) {
                        Util.showToast(InformationActivity.this, "点赞成功！");
                        articleData(Article_ID, 1, true, true);
                    } else {
                        Util.showToast(InformationActivity.this, jsonObject.getString("Err_Msg"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Created during field initialisation, which for an activity runs on the main thread, so
     * myLooper is the main looper and the runnable can touch views directly.
     */
    private Handler handler = new Handler(Looper.myLooper());

    /**
     * Polling task: each tick it reads the download list, updates the game card for the entry
     * whose file name equals the displayed game name, then reschedules itself after
     * Constants.RUNNABLE_TIME.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {

            //获取下载列表
            downloadInfos = downloadManager.getDownloadInfoList();
            if (downloadInfos != null && downloadInfos.size() > 0) {
                for (int i = 0; i < downloadInfos.size(); i++) {
                    DownloadInfos info = downloadInfos.get(i);
                    long total = info.getFileLength();
                    long current = info.getProgress();
                    //下载列表中的文件名与当前游戏名相同时更新下载数据
                    if (info.getFileName().equals(game_name.getText().toString())) {
                        // Percent is computed in long before the cast: 2500 of 10000 bytes gives
                        // 2500*100/10000 = 25; a total of 0 shows 0 instead of dividing by zero.
                        game_progress.setProgress((int) (total == 0 ? 0 : (current * 100) / total));
                        game_progress.setMax(100);
                        // The flag is set to true, so a matching download always shows the
                        // progress bar and state text and hides the download button.
                        boolean isDownLoading = true;
                        if (isDownLoading) {
                            game_progress.setVisibility(View.VISIBLE);
                            game_download.setVisibility(View.GONE);
                            download_state.setVisibility(View.VISIBLE);
                        } else {
                            game_progress.setVisibility(View.GONE);
                            game_download.setVisibility(View.VISIBLE);
                            download_state.setVisibility(View.GONE);
                        }

                        HttpHandler.State state = info.getState();

                        // The label shows the action a tap will perform: pause while waiting,
                        // started or loading; continue when cancelled; retry after failure; and
                        // open or install on success, depending on whether the package is
                        // installed.
                        switch (state) {
                            case WAITING:
                                download_state.setText("暂停");
                                download_state.setTextColor(Color.parseColor("#00a1ef"));
                                break;
                            case STARTED:
                                download_state.setText("暂停");
                                download_state.setTextColor(Color.parseColor("#00a1ef"));
                                break;
                            case LOADING:
                                download_state.setText("暂停");
                                download_state.setTextColor(Color.parseColor("#00a1ef"));
                                break;
                            case CANCELLED:
                                download_state.setText("继续");
                                download_state.setTextColor(Color.parseColor("#00a1ef"));
                                break;
                            case SUCCESS:
                                if (GameOpenTools.IsInstall(info.getPackageName(), InformationActivity.this)) {
                                    download_state.setTextColor(Color.parseColor("#ffffff"));
                                    download_state.setText("打开");
                                } else {
                                    download_state.setText("安装");
                                    download_state.setTextColor(Color.parseColor("#ffffff"));
                                }

                                break;
                            case FAILURE:
                                download_state.setText("重试");
                                download_state.setTextColor(Color.parseColor("#00a1ef"));
                                break;
                        }
                    }
                }
            }
            // Rescheduled even when the list is empty or null, so the loop keeps running until
            // onDestroy removes it.
            handler.postDelayed(runnable, Constants.RUNNABLE_TIME);
        }
    };


    /**
     * Shared click handler; it dispatches on the view id, covering the back button, like layout,
     * publish button, download button and progress bar.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    InformationActivity.this.finish();
                    break;
                case R.id.article_zan_layout:
                    // Expects the tapped view's tag to be the PublishInfo of its comment row; its
                    // remark id is sent as the liked comment.
                    PublishInfo publishInfo = (PublishInfo) v.getTag();
                    //点赞
                    if (userid > 0) {
                        addCommentSupport(publishInfo.getRemark_id(), userid);
                    } else {
                        Util.showToast(InformationActivity.this, "亲，登录之后才能点赞哦！");
                    }


                    break;
                case R.id.article_publish_btn:
                    String Content = article_publish_edit.getText().toString();
                    // Empty input is rejected locally before any login check or request.
                    if (ValidateUtilImpl.isEmpty(Content)) {
                        Util.showToast(InformationActivity.this, "评论内容不能为空");
                    } else {
                        //判断此用户有没有登录
                        if (userid > 0) {
                            // RelType 2 and Score 5 are passed as fixed values for every comment
                            // posted from this screen.
                            CommentAdd(Article_ID, 2, 5, Content, userid);
                        } else {
                            Util.showToast(InformationActivity.this, getResources().getString(R.string.comment_not_login));
                        }

                    }

                    break;
                case R.id.download_btn2:
                    // An installed game is opened directly, without a login check; downloading
                    // requires userid above zero, and otherwise the login screen opens.
                    if (GameOpenTools.IsInstall(download.getPackageName(), InformationActivity.this)) {
                        GameOpenTools.openGame(download.getPackageName(), InformationActivity.this);
                    } else {
                        if (userid > 0) {
                            try {
                                // isSave checks whether this game is already in the download
                                // manager, so repeated taps do not queue the same download twice.
                                if (GameOpenTools.isSave(download, downloadManager)) {
                                    Util.showToast(InformationActivity.this, "该游戏已经添加到下载池中");

                                } else {
                                    // The file name uses the current time in milliseconds, so each
                                    // new download gets its own path; for example, a time of
                                    // 123456 gives /sdcard/xUtils/123456sjzs.apk.
                                    String target = "/sdcard/xUtils/" + System.currentTimeMillis() + "sjzs.apk";
                                    // The displayed game name is passed as the file name, which is
                                    // the key both the polling runnable and the progress-bar click
                                    // use to find this download again.
                                    downloadManager.addNewDownload(download.getGameIconUrl(), download.getGameDownUrl(), download.getPackageName(), game_name.getText().toString(), target, true, true, new DownloadRequestCallBack());
                                    Util.showToast(InformationActivity.this, "游戏成功添加到下载池");
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            //开始下载的时候记录gameid
                            GameDownLoadUpdate.GameDownLoadUpdate(gameId, InformationActivity.this);
                        } else {
                            InformationActivity.this.startActivity(new Intent(InformationActivity.this, LoginActivity.class));
                        }
                    }
                    break;
                case R.id.downLoad_game_ProgressBar1:
                    // Iterates the snapshot from the last polling tick, so a download added since
                    // then is not seen until the next tick.
                    for (int j = 0; j < downloadInfos.size(); j++) {
                        DownloadInfos info = downloadInfos.get(j);
                        if (info.getFileName().equals(download.getGameName())) {
                            HttpHandler.State state = info.getState();
                            LogUtil.d("下载的状态为：" + state);
                            // WAITING and STARTED fall through to LOADING, so all three stop the
                            // download; CANCELLED falls through to FAILURE, so both resume it with
                            // a new callback.
                            switch (state) {
                                case WAITING:
                                    download_state.setText("暂停");
                                case STARTED:
                                    download_state.setText("暂停");
                                case LOADING:
                                    download_state.setText("暂停");
                                    try {
                                        downloadManager.stopDownload(info);
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    break;
                                case CANCELLED:
                                    download_state.setText("继续");
                                case FAILURE:
                                    try {
                                        downloadManager.resumeDownload(info, new DownloadRequestCallBack());
                                    } catch (DbException e) {
                                        LogUtils.e(e.getMessage(), e);
                                    }
                                    break;
                                case SUCCESS:
                                    if (GameOpenTools.IsInstall(download.getPackageName(), InformationActivity.this)) {
                                        GameOpenTools.openGame(download.getPackageName(), InformationActivity.this);
                                    } else {
                                        // When the download succeeded but the package is not
                                        // installed, the saved APK is handed to the system
                                        // installer by file URI with the package-archive MIME
                                        // type.
                                        Uri uri = Uri.fromFile(new File(info.getFileSavePath()));
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                                        startActivity(intent);
                                    }
                                    break;

                            }
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callback stops the polling loop, so it does not touch this
        // activity's views after destruction.
        handler.removeCallbacks(runnable);
        handler = null;
        System.gc();
    }
}
