/*
 * Collects a feedback text and a contact string from the user and posts them to the user-center
 * endpoint. onCreate sets up the views and listeners, and a text watcher keeps a live character
 * count under the text box. The submit click checks both fields and the cached user id, then
 * either calls Feedback or sends the user to LoginActivity. Feedback shows the shared loading
 * dialog, posts a body built by UserCenterHttpBiz, decrypts the reply and closes the screen when
 * its Status is 1.
 */
package com.dorviria.usercenter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.base.BaseActivity;
import com.dorviria.core.AESCode;
import com.dorviria.core.LoadingDialog;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.LogUtil;
import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity{
    /**
     * Logged-in user id, read from preferences once in initViews; the submit handler uses this
     * cached value and treats zero or less as not logged in.
     */
    private int userid;
    private ImageView back;
    private TextView title_name;
    private TextView editText_length;
    private EditText feed_edit,contact_edit;
    private Button submit_feed_btn;
    /**
     * Shared by the back image and the submit button, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    FeedBackActivity.this.finish();
                    break;
                case R.id.submit_feed_btn:
                    String contact=contact_edit.getText().toString();
                    String content=feed_edit.getText().toString();
                    // Content is checked before contact, so when both are empty only the content
                    // toast shows; break leaves the switch without sending anything.
                    if(ValidateUtilImpl.isEmpty(content)){
                        Util.showToast(FeedBackActivity.this,getResources().getString(R.string.feedBack_not_null));
                       break;
                     }
                    if(ValidateUtilImpl.isEmpty(contact)){
                        Util.showToast(FeedBackActivity.this,getResources().getString(R.string.contact_not_null));
                        break;
                    }
                    // Login is required: with no stored id the user is sent to LoginActivity while
                    // this screen stays open underneath, keeping the entered text.
                    if(userid>0){
                        Feedback(contact, content, userid);
                    }else{
                        Util.showToast(FeedBackActivity.this,getResources().getString(R.string.feedback_not_login));
                        startActivity(new Intent(FeedBackActivity.this,LoginActivity.class));
                   }
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Umeng analytics times a page session between the paired onResume and onPause calls, so
        // both overrides must keep their call.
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
        setContentView(R.layout.activity_feed_back);
        // Records this launch for Umeng push statistics.
        PushAgent.getInstance(this).onAppStart();
        initViews();
        // initViews must run first, because the listeners and the watcher below use the views it
        // looks up.
        initEnvent();
        feed_edit.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter follows every change, e.g. pasting 12 characters into an empty box
                // shows 12.
                editText_length.setText(String.valueOf(s.length()));
                // At 600 or more characters each further change toasts again; the watcher only
                // warns and removes no text.
                if(s.length()>=600){
                    Util.showToast(FeedBackActivity.this,"反馈字数已达到上限!");
                    }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }



    /**
     * View.setBackground exists from API 16, hence the Jelly Bean target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void initViews() {
        userid= PreferencesUtils.getInt(this,"User_ID");
        back=(ImageView)findViewById(R.id.back);
        title_name=(TextView)findViewById(R.id.title_name);
        title_name.setText("意见反馈");
        editText_length=(TextView)findViewById(R.id.editText_length);
        feed_edit=(EditText)findViewById(R.id.feed_edit);
        contact_edit=(EditText)findViewById(R.id.contact_edit);
        submit_feed_btn=(Button)findViewById(R.id.submit_feed_btn);

        feed_edit.setBackground(Util.getButtonBg("#ffffff",true, new float[] { 5, 5,5,5, 5, 5,5,5}));
        contact_edit.setBackground(Util.getButtonBg("#ffffff",true, new float[] { 5, 5,5,5, 5, 5,5,5}));
    }

    @Override
    protected void initEnvent() {
       back.setOnClickListener(clickListener);
       submit_feed_btn.setOnClickListener(clickListener);
    }

    @Override
    protected void onrefresh() {

    }
    /**
     * The box token stored at login is sent along with the user id and both strings as entered.
     */
    public void Feedback(String Contact, String Content, int userid){
        HttpUtils httpPost = new HttpUtils();
        // The dialog is a shared instance from BulidDialog; each callback path below dismisses it,
        // onFailure directly and onSuccess in its finally block.
        LoadingDialog.BulidDialog().showDialog(FeedBackActivity.this);
        String boxToken= PreferencesUtils.getString(this, "BoxToken");
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User, UserCenterHttpBiz.User(UserCenterHttpBiz.Feedback(Contact, Content, userid,boxToken),FeedBackActivity.this), new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                LoadingDialog.BulidDialog().dismiss();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    // The reply body is decrypted with a fixed key and IV before it is parsed as
                    // JSON.
                    String result = AESCode.decrypt(responseInfo.result, "YOUR_AES_KEY", "YOUR_AES_IV");
                    LogUtil.d("意见反馈结果" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int status=jsonObject.getInt("Status");
                    // Status 1 means accepted and closes the screen; any other value shows the
                    // server's Err_Msg and leaves the form filled for another try.
                    if(status==1){
                        Util.showToast(FeedBackActivity.this,"意见反馈成功");
                        FeedBackActivity.this.finish();
                    }else{
                        Util.showToast(FeedBackActivity.this,"意见反馈失败：原因"+jsonObject.getString("Err_Msg"));
                    }


                } catch (JSONException e) {
                    // A malformed reply is only logged; the finally block still closes the dialog.
                    e.printStackTrace();
                }finally {
                    LoadingDialog.BulidDialog().dismiss();
                }

            }
        });
    }


}
