package com.dorviria.http;

import android.content.Context;

/**
 * The JSON text of the game, comment and user requests, handed to HomeHttpBiz.Game/Comment or
 * UserCenterHttpBiz.User.
 */
public class JointParams extends HttpBizBase {

	/**
	 * 游戏列表: Type 1 hot, 2 of a class, 3 with gifts (GiftNum), 4 search by name or pinyin, 5 related to
	 * Rel_Game_ID.
	 */
	public static String GameList(int Type, int sh_ClassID, int Page_Index, String sh_Name, int Rel_Game_ID) {
		return joint("Action", "GameList", "Type", Type, "sh_ClassID", sh_ClassID, "Page_Index", Page_Index,
				"sh_Name", sh_Name, "Rel_Game_ID", Rel_Game_ID);
	}

	public static String GameClassList() {
		return joint("Action", "GameClassList");
	}

	public static String GiftList(int Type, int Game_ID, int Page_Index) {
		return joint("Action", "GiftList", "Type", Type, "Game_ID", Game_ID, "Page_Index", Page_Index);
	}

	public static String ReceiveGift(int Gift_ID, int User_ID, String BoxToken) {
		return joint("Action", "ReceiveGift", "Gift_ID", Gift_ID, "User_ID", User_ID, "BoxToken", BoxToken);
	}

	/** 轻游戏列表: LightGameList[]{Name, Icon, NavInfo, GameUrl}. */
	public static String LightGameList(int Page_Index) {
		return joint("Action", "LightGameList", "Page_Index", Page_Index);
	}

	public static String OpenServerList(int Type, int Page_Index) {
		return joint("Action", "OpenServerList", "Type", Type, "Page_Index", Page_Index);
	}

	/** 下载次数++ */
	public static String GameDownLoadUpdate(int Game_ID) {
		return joint("Action", "GameDownLoadUpdate", "Game_ID", Game_ID);
	}

	/** RelType 1 game, 2 article. */
	public static String GameCommentCount(int RelType, int RelID) {
		return joint("Action", "GameCommentCount", "RelType", RelType, "RelID", RelID);
	}

	/** Level "" all, "1" 差评, "2" 中评, "3" 好评. */
	public static String CommentList(int RelType, int RelID, String Level, int Page_Index) {
		return joint("Action", "CommentList", "RelType", RelType, "RelID", RelID, "Level", Level,
				"Page_Index", Page_Index);
	}

	public static String AddComment(int RelID, int RelType, int Score, String Content, int User_ID,
			String BoxToken) {
		return joint("Action", "AddComment", "RelID", RelID, "RelType", RelType, "Score", Score, "Content", Content,
				"User_ID", User_ID, "BoxToken", BoxToken);
	}

	/** 点赞: RelType 1 comment, 2 reply. */
	public static String Support(int RelID, int RelType, int User_ID, String BoxToken) {
		return joint("Action", "Support", "RelID", RelID, "RelType", RelType, "User_ID", User_ID,
				"BoxToken", BoxToken);
	}

	public static String CommentDetail(int ID) {
		return joint("Action", "CommentDetail", "ID", ID);
	}

	public static String ReplyList(int Comment_ID, int Page_Index) {
		return joint("Action", "ReplyList", "Comment_ID", Comment_ID, "Page_Index", Page_Index);
	}

	/** ToReplyID 0 answers the comment itself. */
	public static String AddReply(int Comment_ID, int ToReplyID, String Content, int User_ID, String BoxToken) {
		return joint("Action", "AddReply", "Comment_ID", Comment_ID, "ToReplyID", ToReplyID, "Content", Content,
				"User_ID", User_ID, "BoxToken", BoxToken);
	}

	/** PassWord is the MD5 text. */
	public static String Register(String UserName, String PassWord, String IP, Context context) {
		return joint("Action", "Register", "UserName", UserName, "PassWord", PassWord, "IP", IP);
	}

	/** PassWord is the MD5 text. */
	public static String Login(String UserName, String PassWord, String IP, Context context) {
		return joint("Action", "Login", "UserName", UserName, "PassWord", PassWord, "IP", IP);
	}

	public static String UserDetail(int Type, int User_ID, String BoxToken) {
		return joint("Action", "UserDetail", "Type", Type, "User_ID", User_ID, "BoxToken", BoxToken);
	}

	/** UpdateField "Sex", "Birthday" or "NickName". */
	public static String ModifyDetail(int User_ID, String UpdateField, String UpdateValue, String BoxToken) {
		return joint("Action", "ModifyDetail", "User_ID", User_ID, "UpdateField", UpdateField,
				"UpdateValue", UpdateValue, "BoxToken", BoxToken);
	}

	public static String Logout(int User_ID, String BoxToken) {
		return joint("Action", "Logout", "User_ID", User_ID, "BoxToken", BoxToken);
	}

	/**
	 * oAction "Bind": Mobile with its code; "Change": the bound Mobile with its code, and the new
	 * nMobile with its code.
	 */
	public static String BindMobile(String oAction, int User_ID, String Mobile, int CodeMessage_ID, String Code,
			String nMobile, int nCodeMessage_ID, String nCode, String BoxToken) {
		return joint("Action", "BindMobile", "oAction", oAction, "User_ID", User_ID, "Mobile", Mobile,
				"CodeMessage_ID", CodeMessage_ID, "Code", Code, "nMobile", nMobile, "nCodeMessage_ID",
				nCodeMessage_ID, "nCode", nCode, "BoxToken", BoxToken);
	}

	/** PassWord is the MD5 text of the new password. */
	public static String UserModifyPasswordByMobile(String UserName, String Mobile, int CodeMessage_ID,
			String Code, String PassWord) {
		return joint("Action", "UserModifyPasswordByMobile", "UserName", UserName, "Mobile", Mobile,
				"CodeMessage_ID", CodeMessage_ID, "Code", Code, "PassWord", PassWord);
	}

	/** 修改密码: OldPassWord and PassWord are the MD5 texts of the old and the new password. */
	public static String UserModifyPassword(int User_ID, String OldPassWord, String PassWord, String BoxToken) {
		return joint("Action", "UserModifyPassword", "User_ID", User_ID, "OldPassWord", OldPassWord,
				"PassWord", PassWord, "BoxToken", BoxToken);
	}
}
