/*
 * Shows a screen where a signed-in user writes a comment and picks a star score for the item whose
 * id arrives in the "gameid" intent extra. onCreate builds the views first and then wires the two
 * buttons. The rating listener and the text watcher keep Score and the character counter current
 * as the user edits. Pressing confirm checks that the text is non-empty and that the stored user
 * id is positive, and only then does CommentAdd post the comment. The reply is decrypted and
 * parsed as JSON, a toast reports the outcome, and the activity closes.
 */
package com.dorviria.home;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论
 */
public class CommentActivity extends Activity{

	private TextView editText_length;
	private EditText feed_edit;
	private Button cancle;
	private Button comfirm;
	private RatingBar ratingBar;
	
	private int RelID;
	/**
	 * Starts at 5, so a comment sent without touching the rating bar carries a score of 5.
	 */
	private int Score=5;
	private int userid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		PushAgent.getInstance(this).onAppStart();
		initViews();
		initEnvent();
	}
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
	
	private void initViews(){
		// A value that is not positive makes the confirm handler refuse to post and show a login
		// hint instead.
		userid=PreferencesUtils.getInt(this, "User_ID");
		// Falls back to 0 when the starting intent carries no "gameid" extra.
		RelID=getIntent().getIntExtra("gameid", 0);
		feed_edit=(EditText) findViewById(R.id.publishreview_edit);
		cancle=(Button) findViewById(R.id.cancle);
		comfirm=(Button) findViewById(R.id.confirm);
		ratingBar=(RatingBar) findViewById(R.id.ratingBar1);
		editText_length=(TextView) findViewById(R.id.editText_length);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The cast drops any fraction, so a rating of 3.5 is sent as 3.
				Score=(int) rating;
			}
		});
		
		feed_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Shows the current character count after each edit, for example 12 for a
				// 12-character text.
				editText_length.setText(String.valueOf(s.length()));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
	}
	
	/**
	 * Must run after initViews, because the button fields stay null until it assigns them.
	 */
	private void initEnvent(){
		cancle.setOnClickListener(listener);
		comfirm.setOnClickListener(listener);
	}
	
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle:
				finish();
				break;
			case R.id.confirm:
				String Content=feed_edit.getText().toString();
				if (ValidateUtilImpl.isEmpty(Content)) {
					Util.showToast(CommentActivity.this, "评论内容不能为空!");
				}else{
					if (userid>0) {
						CommentAdd(RelID, 1, Score, Content, userid);
					}else{
						Util.showToast(CommentActivity.this, "登录后才能评论哦!");
					}
					
				}
			}
		}
	};
	
	
	/**
	 * 评论
	 */
	private void CommentAdd(int RelID,int RelType,int Score,String Content,int userid){
		HttpUtils httpPost = new HttpUtils();
		// The token saved under "BoxToken" goes into the request parameters together with the
		// comment fields.
		String boxToken = PreferencesUtils.getString(CommentActivity.this, "BoxToken");
		httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.Comment,
				HomeHttpBiz.Comment(JointParams.AddComment(RelID, RelType, Score, Content, userid, boxToken),this),
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> response) {
						try {
							// The body must be decrypted before it can be parsed. A JSONException
							// from bad content is only printed, so the screen stays open.
							String decodeStr=AESCode.decrypt(response.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
							JSONObject jsonObject=new JSONObject(decodeStr);
							// Status 1 means success. Any other status shows the reply's Err_Msg
							// text, and both branches close the screen.
							if (jsonObject.getInt("Status")==1) {
								Util.showToast(CommentActivity.this, "评论成功!");
								finish();
							}else {
								Util.showToast(CommentActivity.this,jsonObject.getString("Err_Msg"));
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
}
