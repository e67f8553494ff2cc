/*
 * Lets a logged-in user change the nickname: the confirm button strips spaces from the input,
 * rejects an empty result, and posts a "NickName" field change with the User_ID and BoxToken read
 * from preferences. The encrypted JSON reply is decrypted and parsed. Status 1 shows a success
 * toast and closes the screen, while any other status shows the server's Err_Msg and keeps the
 * screen open. Cancel closes the screen without sending a request.
 */
package com.dorviria.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dorviria.core.AESCode;
import com.dorviria.core.PreferencesUtils;
import com.dorviria.core.ValidateUtilImpl;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.dorviria.http.UserCenterHttpBiz;
import com.dorviria.wy93sy.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import net.sourceforge.mirenor.Util;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 设置昵称的界面
 */
public class SetNickNameActivity extends Activity {

    private EditText nickname_edEditText;
    private Button cancle_btn;
    private Button comfirm_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nick_name);
        PushAgent.getInstance(this).onAppStart();
        // 初始化控件
        initViews();
        //初始化事件
        initEnvent();
    }

    // 初始化控件
    private void initViews() {
        nickname_edEditText = (EditText) findViewById(R.id.nickname_edit);
        cancle_btn = (Button) findViewById(R.id.setnickname_cancel_btn);
        comfirm_btn = (Button) findViewById(R.id.nickname_comfirm_btn);
    }

    /*
        * 友盟统计
        */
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

    // 初始化事件
    private void initEnvent() {
        cancle_btn.setOnClickListener(listener);
        comfirm_btn.setOnClickListener(listener);
    }

    // 单击事件
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.setnickname_cancel_btn:
                    finish();
                    break;
                case R.id.nickname_comfirm_btn:
                    // Removes every plain space, not only those at the ends, so " a b " becomes
                    // "ab" and "   " becomes empty and is rejected below.
                    String nickname = nickname_edEditText.getText().toString().replace(" ", "");
                    if (ValidateUtilImpl.isEmpty(nickname)) {
                        Util.showToast(SetNickNameActivity.this, "请输入昵称!");
                        return;
                    }
                    //修改昵称
                    UserModifyDetail(nickname);
                    break;
            }
        }
    };

    // 修改昵称
    private void UserModifyDetail(String uValue) {
        HttpUtils httpPost = new HttpUtils();
        // The token and ID come from the preferences written after login or registration; this
        // screen sends them without checking them first.
        String boxToken = PreferencesUtils.getString(this,"BoxToken");
        int userid=PreferencesUtils.getInt(this, "User_ID");
        httpPost.send(HttpRequest.HttpMethod.POST, HttpManager.User,
                UserCenterHttpBiz.User(JointParams.ModifyDetail(userid,"NickName", uValue, boxToken), SetNickNameActivity.this),
                new RequestCallBack<String>() {
                    // A network failure is ignored: no toast appears and the screen stays open.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String decodeStr;
                        try {
                            decodeStr = AESCode.decrypt(responseInfo.result, "AES_KEY_PLACEHOLDER", "AES_IV_PLACEHOLDER");
                            JSONObject jsonObject = new JSONObject(decodeStr);
                            // A reply without Status or Err_Msg throws JSONException, which the
                            // catch below only prints, so the user sees no message.
                            if (jsonObject.getInt("Status") == 1) {
                                Util.showToast(SetNickNameActivity.this, "昵称设置成功");
                                finish();
                            } else {
                                Util.showToast(SetNickNameActivity.this, "昵称设置失败：原因"+jsonObject.getString("Err_Msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
