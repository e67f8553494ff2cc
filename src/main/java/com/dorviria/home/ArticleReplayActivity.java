/*
 * Shows one comment and its replies: the comment body sits in a list header, pages of replies fill
 * the list below it, and a reply box and like buttons act on either. onCreate reads the comment ID
 * from the intent, requests the comment detail and page 1 of the replies, and wires pull-down
 * refresh and pull-up paging. Every request is a POST through HttpUtils whose callback passes the
 * body through AESCode.decrypt, parses JSON and checks Status for 1. The fields pagenum,
 * Total_Page and loading_num drive paging, while Comment_ID and ToReplyID choose the target of a
 * posted reply. isclose lets only the first of a successful response or the 6-second timer close
 * the loading dialog, and only the timer then shows the no-network background through the handler.
 */
package com.dorviria.home;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.dorviria.adapter.CommentReplyAdapter;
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

public class ArticleReplayActivity extends Activity {

	private LinearLayout article_layout;
	private LinearLayout article_zan_layout;
	private EditText articleRelay_edit;
	private Button articleRelay_btn;
	private ImageView back;
	private TextView article_nickname;
	private TextView article_content;
	private TextView article_time;
	private TextView article_zan_num;
	private TextView article_num;
	private PullToRefreshListView pullToListView;
	private ListView actualListView;
	private List<CommentReplyListInfo> commentReplyListInfos;
	private CommentReplyAdapter commentReplyAdapter;
	/**
	 * Page index last asked for, counting from 1. Pull-down sets it back to 1, and a successful
	 * like or reply also resets it to 1. Pull-up increments it before deciding whether to request,
	 * and it stays incremented when no request is sent.
	 */
	private int pagenum = 1;
	/**
	 * Target of the next reply: 0 means the main comment, and any other value is the ID of a
	 * tapped reply row.
	 */
	private int ToReplyID = 0;
	private int Comment_ID= 0;
	/**
	 * Number of rows in the last reply page received. Pull-up only asks for another page when this
	 * is exactly 10.
	 */
	private int loading_num;
	private int userid;
	private int Total_Page;
	/**
	 * Becomes true once the loading dialog has been dismissed. The timer task and both the detail
	 * and list callbacks test it, so only the first of them dismisses the dialog.
	 */
	private boolean isclose=false;
	private LinearLayout article_nonet_layout;
	private Timer timer=null;
	private Bitmap bitMap = null;
	
	@Override
    public void onResume() {
        super.onResume();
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
		setContentView(R.layout.activity_article_replay);
		//进入页面时隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//加载dialog
		LoadingDialog.BulidDialog().showDialog(this);
		PushAgent.getInstance(this).onAppStart();
		initView();
		initEvent();

		//获取到ComID
		Comment_ID = getIntent().getIntExtra("Commont_id", 0);
		// 获取评论主体
		CommentDetail(Comment_ID);
		// 获取评论回复列表
		ReplyList(Comment_ID, pagenum, false,false);
		// 下拉刷新和上拉加载
		pullToListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						//下拉刷新
						PullToReflushTime.getPullToReflushTime(ArticleReplayActivity.this,refreshView);
						//延迟1.2秒
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pagenum = 1;
								ReplyList(Comment_ID, pagenum, true,false);
								// Message 1 stops the refresh animation as soon as the request is
								// sent, not when its response arrives.
								handler.sendEmptyMessage(1);
							}
						}, 1200);

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载
						PullToReflushTime.getPullToReflushTime(ArticleReplayActivity.this,refreshView);
						//延迟1.2秒
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								pagenum++;
								// For example, with Total_Page 3 and full pages of 10, pulling
								// after page 2 makes pagenum 3, which is within 3, so page 3 is
								// requested. If page 3 returns 4 rows, loading_num becomes 4 and
								// the next pull only shows the "no more data" toast.
								if (loading_num == 10 && pagenum<=Total_Page) {
									ReplyList(Comment_ID, pagenum, false,true);
								} else {
									Util.showToast(
											ArticleReplayActivity.this,
											getResources().getString(R.string.data_not_more));
								}

								handler.sendEmptyMessage(1);
							}
						}, 1200);
					}

				});
		//6秒后请求仍未完成时关闭dialog，打开缺省页
				if (timer == null) {
					timer = new Timer();
				}
				// The task runs on the Timer's own thread. For that reason it does not touch views
				// itself and sends message 0 for the handler to handle on the main thread.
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
	 * 初始化控件
	 */
	private void initView() {
		// A value above 0 is treated as logged in. Both like handlers and the reply button check
		// this before sending.
		userid=PreferencesUtils.getInt(this, "User_ID");
		commentReplyListInfos = new ArrayList<CommentReplyListInfo>();
		pullToListView = (PullToRefreshListView) findViewById(R.id.article_replay_pull_refresh_list);
		pullToListView.setMode(Mode.BOTH);
		actualListView = pullToListView.getRefreshableView();
		((TextView) findViewById(R.id.title_name)).setText("评论详情");
		back = (ImageView) findViewById(R.id.back);
		articleRelay_edit = (EditText) findViewById(R.id.articleRelay_edit);
		articleRelay_btn = (Button) findViewById(R.id.articleRelay_btn);
		// 评论主体的头view
		View head_view = LayoutInflater.from(this).inflate(
				R.layout.article_comment_item, null);
		// The header is added before any adapter is set, because older ListView versions reject
		// addHeaderView after setAdapter. It takes list position 0, ahead of the reply rows.
		actualListView.addHeaderView(head_view);
		article_nickname = (TextView) head_view
				.findViewById(R.id.article_nickname);
		article_content = (TextView) head_view.findViewById(R.id.article_content);
		article_time = (TextView) head_view.findViewById(R.id.article_time);
		article_num = (TextView) head_view.findViewById(R.id.article_num);
		article_zan_num = (TextView) head_view
				.findViewById(R.id.article_zan_num);
		article_layout = (LinearLayout) head_view
				.findViewById(R.id.article_layout);
		article_zan_layout = (LinearLayout) head_view
				.findViewById(R.id.article_zan_layout);
		article_nonet_layout=(LinearLayout)findViewById(R.id.article_nonet_layout);
	}

	/**
	 * 初始化点击事件
	 */
	private void initEvent() {
		// The review_layout and review_zan_layout cases in the listener come from rows, because
		// ReplyList passes the same listener into CommentReplyAdapter.
		back.setOnClickListener(listener);
		article_layout.setOnClickListener(listener);
		article_zan_layout.setOnClickListener(listener);
		articleRelay_btn.setOnClickListener(listener);
		article_nonet_layout.setOnClickListener(listener);
	}
	
	/**
	 * The looper is taken when the field is initialised, during construction on the main thread,
	 * so handleMessage can update views.
	 */
	private Handler handler=new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==1) {
				pullToListView.onRefreshComplete();
			}else if (msg.what==0) {
				// The decoded bitmap is kept in a field so that onDestroy can recycle it.
				bitMap=ReadBitmap.readBitMap(ArticleReplayActivity.this,R.mipmap.nonet);
				article_nonet_layout.setBackgroundDrawable(new BitmapDrawable(bitMap));
			}
		};
	};
	
	/**
	 * 点击事件监听器
	 */
	private OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 点击每一个item
			case R.id.review_layout:
				// This case expects the adapter to have stored the row's CommentReplyListInfo as
				// the view tag.
				articleRelay_edit.requestFocus();//获取焦点
				//显示键盘
				InputMethodManager imm=(InputMethodManager) articleRelay_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				//获取参数
				CommentReplyListInfo item=(CommentReplyListInfo) v.getTag();
				//评论ID和回复ID
				Comment_ID=item.getComment_ID();//评论ID是一样的
				ToReplyID=item.getID();
				break;
			//每个点赞事件
			case R.id.review_zan_layout:
				CommentReplyListInfo item2=(CommentReplyListInfo) v.getTag();
				if (userid>0) {
					// Type 2 marks a like on a reply row, using that row's ID. Type 1 on the
					// header marks a like on the main comment itself.
					addCommentSupport(item2.getID(),2,userid);
				} else {
					Util.showToast(ArticleReplayActivity.this, "亲,登录之后才能点赞哦!");
				}
				break;
			//点击主帖回复
			case R.id.article_layout:
				// Resetting ToReplyID to 0 sends the next reply to the main comment instead of to
				// a previously tapped row.
				ToReplyID = 0;
				articleRelay_edit.requestFocus();//获取焦点
				//显示键盘
				InputMethodManager imm2=(InputMethodManager) articleRelay_edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm2.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
				break;
			//点击赞
			case R.id.article_zan_layout:
				//判断用户是否登录
				if (userid>0) {
					addCommentSupport(Comment_ID, 1, userid);
				} else {
					Util.showToast(ArticleReplayActivity.this, "亲,登录之后才能点赞哦!");
				}
				break;
			//发表回复
			case R.id.articleRelay_btn:
				String content = articleRelay_edit.getText().toString();
				// The empty check runs before the login check, so an empty box shows its own toast
				// even when the user is logged out.
				if (ValidateUtilImpl.isEmpty(content)) {
					Util.showToast(ArticleReplayActivity.this, "评论内容不能为空!");
					return;
				}
				if (userid>0) {
					//回复列表
					LogUtil.d("Comment_ID:"+Comment_ID+"ToReplyID:"+ToReplyID);
					CommentAddReply(Comment_ID, ToReplyID, content, userid);
				} else {
					Util.showToast(ArticleReplayActivity.this, "登录之后才能评论哦!");
				}
				break;
			case R.id.back:
				// 返回
				finish();
				break;
			//无网络时点击重新加载
			case R.id.article_nonet_layout:
				// This retries both loads after the no-network screen was shown. Each successful
				// response hides that layout again.
				CommentDetail(Comment_ID);
				// Reloads the current page, clearing the list first and reusing the existing
				// adapter, or building it if the first load failed.
				ReplyList(Comment_ID, pagenum, true,true);
			default:
				break;
			}
		}
	};
	/**
	 * 点击帖子对应的赞模块
	 */
	private void addCommentSupport(int RelID,int RelType,int userid) {
		// The stored BoxToken and the like parameters are built by JointParams.Support and wrapped
		// by HomeHttpBiz.Comment before posting to HttpManager.Comment.
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(this,"BoxToken");
		httpPost.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.Support(RelID,RelType,userid,boxToken),this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(ArticleReplayActivity.this,getResources().getString(R.string.netErr));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// The response body is passed through AESCode.decrypt before it is
							// parsed as JSON.
							String decodeStr=AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							JSONObject jsonObject=new JSONObject(decodeStr);
							int Status=jsonObject.getInt("Status");
							// On success the page is rebuilt from page 1 so the counts and rows
							// match the server. Any other status shows the server's Err_Msg text.
							if (Status==1) {
								if (commentReplyListInfos!=null) {
									commentReplyListInfos.clear();
								}
								//获取主帖详情
								CommentDetail(Comment_ID);
								//获取列表
								pagenum=1;
								// The list was just cleared, so isClean is not needed. isLoadMore
								// reuses the existing adapter, or builds it if no load has yet.
								ReplyList(Comment_ID, pagenum, false,true);
								Util.showToast(ArticleReplayActivity.this, "点赞成功!");
							}else {
								Util.showToast(ArticleReplayActivity.this
										, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							// A parse error is only printed, so the user sees neither the success
							// toast nor the error toast.
							e.printStackTrace();
						}
						
					}
				});
	}

	/**
	 * 获取评论主体(评论详情)
	 */
	private void CommentDetail(int ID){
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.CommentDetail(ID),this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure only a log line is printed, which leaves the dialog to the
						// 6-second timer.
						System.out.println("回复详情"+msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr=AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							LogUtil.d("评论详情"+decodeStr);
							JSONObject jsonObject=new JSONObject(decodeStr);
							int status=jsonObject.getInt("Status");
							// When Status is not 1 the header keeps its previous text, but the
							// no-network layout is still hidden and the dialog is still closed.
							if (status==1) {
								JSONObject object=jsonObject.getJSONObject("Comment");
								article_nickname.setText(object.getString("User_Name"));
								article_content.setText(object.getString("Content"));
								article_time.setText(object.getString("AddDateTime"));
								article_num.setText(String.valueOf(object.getInt("ReplyNum")));
								article_zan_num.setText(String.valueOf(object.getInt("SupportNum")));
							}
							article_nonet_layout.setVisibility(View.GONE);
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
	 * 获取评论回复列表
	 * @param Comment_ID
	 * @param Page_Index
	 * @param isClean
	 */
	private void ReplyList(int Comment_ID,int Page_Index,final boolean isClean,final boolean isLoadMore){
		HttpUtils httpUtils= new HttpUtils();
		httpUtils.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.ReplyList(Comment_ID, Page_Index),this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						System.out.println("list列表获取"+msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr=AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							LogUtil.d("评论回复列表"+decodeStr);
							JSONObject jsonObject=new JSONObject(decodeStr);
							int status=jsonObject.getInt("Status");
							// Total_Page is read before the status check. If the field is missing,
							// the JSONException skips every later step except the finally block.
							Total_Page=jsonObject.getInt("Total_Page");
							if (status==1) {
								JSONArray jsonArray=jsonObject.getJSONArray("ReplyList");
								// loading_num records the size of this page for the pull-up check.
								loading_num=jsonArray.length();
								System.out.println("数组长度"+jsonArray.length());
								// The list is cleared only after ReplyList parsed successfully. A
								// failed reload therefore keeps the rows already shown.
								if (isClean && commentReplyListInfos!=null) {
									commentReplyListInfos.clear();
								}
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject object=jsonArray.getJSONObject(j);
									CommentReplyListInfo commentReplyListInfo=new CommentReplyListInfo();
									commentReplyListInfo.setAddDateTime(object.getString("AddDateTime"));
									commentReplyListInfo.setChildNum(object.getInt("ChildNum"));
									commentReplyListInfo.setComment_ID(object.getInt("Comment_ID"));
									commentReplyListInfo.setContent(object.getString("Content"));
									commentReplyListInfo.setFloor(object.getInt("Floor"));
									commentReplyListInfo.setID(object.getInt("ID"));
									commentReplyListInfo.setMU_UserName(object.getString("User_Name"));
									commentReplyListInfo.setSupportNum(object.getInt("SupportNum"));
									commentReplyListInfo.setToFloor(object.getInt("ToFloor"));
									commentReplyListInfo.setToReplyID(object.getInt("ToReplyID"));
									// Rows are appended to the shared list. Only isClean, or the
									// clear done by the like and reply handlers, removes the old
									// rows.
									commentReplyListInfos.add(commentReplyListInfo);
								}
								// A new adapter is set on non-load-more calls, and when no load
								// has built one yet. Load-more calls notify the existing adapter
								// so the list keeps its scroll position.
								if (!isLoadMore || commentReplyAdapter == null) {
									commentReplyAdapter=new CommentReplyAdapter(ArticleReplayActivity.this,
											commentReplyListInfos, listener);
									actualListView.setDividerHeight(0);
									actualListView.setAdapter(commentReplyAdapter);
								}else {
									//notify刷新
									commentReplyAdapter.setDataChange(commentReplyListInfos);
									commentReplyAdapter.notifyDataSetChanged();
								}
							}
							article_nonet_layout.setVisibility(View.GONE);
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							// Dismissal sits in finally, so even a parse error closes the dialog
							// here, unlike in CommentDetail.
							if (!isclose) {
								LoadingDialog.BulidDialog().dismiss();
								isclose = true;
							}
						}
					}
				});
	}
	/**
	 * 评论回复
	 */
	private void CommentAddReply(final int Comment_ID,int ToReplyID,String content,int userid){
		HttpUtils httpPost = new HttpUtils();
		String boxToken = PreferencesUtils.getString(this,"BoxToken");
		httpPost.send(HttpMethod.POST, HttpManager.Comment, HomeHttpBiz.Comment(
				JointParams.AddReply(Comment_ID,ToReplyID,content,userid,boxToken)
					,this),
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException error, String msg) {
						Util.showToast(ArticleReplayActivity.this,getResources().getString(R.string.netErr));
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							String decodeStr=AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER",
									"AES_IV_PLACEHOLDER");
							LogUtil.d("返回结果"+decodeStr);
							JSONObject jsonObject=new JSONObject(decodeStr);
							int Status=jsonObject.getInt("Status");
							if (Status==1) {
								if (commentReplyListInfos!=null) {
									commentReplyListInfos.clear();
								}
								//获取主帖详情
								CommentDetail(Comment_ID);
								//获取列表
								pagenum=1;
								// The list was already cleared above, so isClean is false.
								// Load-more mode reuses the adapter if one exists.
								ReplyList(Comment_ID, pagenum, false,true);
								// The input is cleared only on success, so a failed post keeps the
								// typed text. ToReplyID is not reset, so the next reply goes to
								// the same target unless another item is tapped.
								articleRelay_edit.setText("");
								Util.showToast(ArticleReplayActivity.this, "回复成功!");
							}else {
								Util.showToast(ArticleReplayActivity.this
										, jsonObject.getString("Err_Msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops a pending 6-second task from firing after the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		// Only a bitmap decoded by handler message 0 is here. It is recycled once, then the field
		// is set to null.
		if (bitMap!=null && !bitMap.isRecycled()) {
			bitMap.recycle();
			bitMap=null;
			System.gc();//通知系统回收
		}
	}
}
