/*
 * Reports to the game endpoint that a game's download began: one POST whose body JointParams
 * builds and HomeHttpBiz.Game encrypts into the form fields.
 */
package com.dorviria.home;

import android.content.Context;

import com.dorviria.http.HomeHttpBiz;
import com.dorviria.http.HttpManager;
import com.dorviria.http.JointParams;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/**
 * 下载次数++: tells the server that a game's download started; nothing waits for the answer.
 */
public class GameDownLoadUpdate {

	/**
	 * Both callbacks are empty, so the caller gets no result and a failed report goes unnoticed.
	 */
	public static void GameDownLoadUpdate(int gameId, Context context) {
		new HttpUtils().send(HttpRequest.HttpMethod.POST, HttpManager.Game,
				HomeHttpBiz.Game(JointParams.GameDownLoadUpdate(gameId), context), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
}
