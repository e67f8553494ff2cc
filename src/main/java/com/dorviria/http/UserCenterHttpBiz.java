package com.dorviria.http;

import android.content.Context;

import com.lidroid.xutils.http.RequestParams;

/**
 * 用户中心, 充值 and 其他 requests: User wraps the JSON text that the other builders give.
 */
public class UserCenterHttpBiz extends HttpBizBase {

	public static RequestParams User(String joint, Context context) {
		return params(joint);
	}

	/** 广告图 of a position, e.g. "FirstLoading" (引导页). */
	public static RequestParams Ads(String Position, Context context) {
		return params(joint("Action", "Ads", "Position", Position));
	}

	/** Action "GetPointTovMoneyRule" or "PointTovMoney". */
	public static String GetPointTovMoney(String Action, int User_ID, int Point, String BoxToken) {
		return joint("Action", Action, "User_ID", User_ID, "Point", Point, "BoxToken", BoxToken);
	}

	/** UserName is the account to credit; PaymentID 1 支付宝, 2 银行卡, 3 充值卡, 21 微信. */
	public static String PayOrder(int User_ID, String UserName, int PaymentID, int PayMoney, String BoxToken) {
		return joint("Action", "PayOrder", "User_ID", User_ID, "UserName", UserName, "PaymentID", PaymentID,
				"PayMoney", PayMoney, "BoxToken", BoxToken);
	}

	public static String PayByWFT(int User_ID, String BoxToken, int PayMoney, String Order_No, String IP,
			Context context) {
		return joint("Action", "PayByWFT", "User_ID", User_ID, "BoxToken", BoxToken, "PayMoney", PayMoney,
				"Order_No", Order_No, "IP", IP);
	}

	/** 订单的支付结果 */
	public static String PayOrderResult(int User_ID, String Order_No, int PaymentID, String BoxToken) {
		return joint("Action", "PayOrderResult", "User_ID", User_ID, "Order_No", Order_No, "PaymentID", PaymentID,
				"BoxToken", BoxToken);
	}

	/** Action "GetPayDisCount" or "CardVerifyRule". */
	public static String PayDisCountRule(String Action, int PaymentID) {
		return joint("Action", Action, "PaymentID", PaymentID);
	}

	public static String UserBoxTokenCheck(int User_ID, String Type, String BoxToken) {
		return joint("Action", "UserBoxTokenCheck", "User_ID", User_ID, "Type", Type, "BoxToken", BoxToken);
	}

	/** Type 0 all, 1 read, 2 unread. */
	public static String UserSysMsgList(int Type, int User_ID, String BoxToken, int Page_Index) {
		return joint("Action", "UserSysMsgList", "Type", Type, "User_ID", User_ID, "BoxToken", BoxToken,
				"Page_Index", Page_Index);
	}

	public static String UserSysMsgDetail(int ID, int User_ID, String BoxToken) {
		return joint("Action", "UserSysMsgDetail", "ID", ID, "User_ID", User_ID, "BoxToken", BoxToken);
	}

	public static String BindSecret(int User_ID, int Question_ID, String Answer, String BoxToken) {
		return joint("Action", "BindSecret", "User_ID", User_ID, "Question_ID", Question_ID, "Answer", Answer,
				"BoxToken", BoxToken);
	}

	public static String UserQuestionList() {
		return joint("Action", "UserQuestionList");
	}

	/** Action: the page, e.g. "MyService" (客服). */
	public static String OtherAboutus(String Action) {
		return joint("Action", Action);
	}

	public static String Feedback(String Contact, String Content, int User_ID, String BoxToken) {
		return joint("Action", "Feedback", "Contact", Contact, "Content", Content, "User_ID", User_ID,
				"BoxToken", BoxToken);
	}

	/** 发送验证码: sType 2 bind a phone, 3 check the bound phone before a change, 5 find the password. */
	public static String SendCodeMessage(int sType, String Mobile, int User_ID, String BoxToken) {
		return joint("Action", "SendCodeMessage", "sType", sType, "Mobile", Mobile, "User_ID", User_ID,
				"BoxToken", BoxToken);
	}

	/** A list of the user's own: "GiftList" or "GameList" (我的游戏). */
	public static String ListCount(String Type, int User_ID, String BoxToken, int Page_Index) {
		return joint("Action", "ListCount", "Type", Type, "User_ID", User_ID, "BoxToken", BoxToken,
				"Page_Index", Page_Index);
	}

	/** Type 1 中奖记录 (UseDrawList, by page); else 剩余抽奖次数 DrawNum and the PrizeList. */
	public static String UserDrawNum(int Type, int User_ID, String BoxToken, int Page_Index) {
		return joint("Action", "UserDrawNum", "Type", Type, "User_ID", User_ID, "BoxToken", BoxToken,
				"Page_Index", Page_Index);
	}

	/** 抽奖: uses up one draw. */
	public static String UserDraw(int User_ID, String BoxToken) {
		return joint("Action", "UserDraw", "User_ID", User_ID, "BoxToken", BoxToken);
	}

	/** 每日签到 */
	public static String SignIn(int User_ID, String BoxToken) {
		return joint("Action", "SignIn", "User_ID", User_ID, "BoxToken", BoxToken);
	}
}
