package com.dorviria.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;

/**
 * 首页, 游戏, 评论, 资讯 requests.
 */
public class HomeHttpBiz extends HttpBizBase {

	/** 页面数据: Action "Main", "UserMain", "GameDetailMain" or "ArticleDetail". */
	public static RequestParams UI(String Action, int User_ID, int Game_ID, int Article_ID, String BoxToken,
			Context context) {
		return params(joint("Action", Action, "User_ID", User_ID, "Game_ID", Game_ID, "Article_ID", Article_ID,
				"BoxToken", BoxToken));
	}

	/** 初始化: Action "Init", with the IP that the IP lookup gave. */
	public static RequestParams Base(String Action, String Param, String IP, Context context) {
		return params(joint("Action", Action, "Param", Param, "IP", IP));
	}

	/** 资讯列表 of a class (0 all), Type 1 text or 2 picture list. */
	public static RequestParams ArticleList(int Class_ID, int Type, int Page_Index, Context context) {
		return params(joint("Action", "ArticleList", "Class_ID", Class_ID, "Type", Type, "Page_Index", Page_Index));
	}

	/** 获取IP查询地址 */
	public static RequestParams OtherGetIpUrl(Context context) {
		return params(joint("Action", "GetIpUrl"));
	}

	/** A JointParams game request. */
	public static RequestParams Game(String joint, Context context) {
		return params(joint);
	}

	/** A JointParams comment request. */
	public static RequestParams Comment(String joint, Context context) {
		return params(joint);
	}
}
