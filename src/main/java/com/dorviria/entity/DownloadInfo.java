/*
 * Carries one game's listing and download fields as plain properties; the getters return exactly
 * what was last set, with numbers starting at 0, isGift at false and text at null.
 */
package com.dorviria.entity;

/**
 * @Description: 游戏（列表、详情里的一个游戏）
 * 不是下载记录（那是 com.sylelin.testxutils.download.DownloadInfos）。
 */
public class DownloadInfo {
	private int gameId;
	/**
	 * GameOpenTools.isSave compares this name with download file names, so only an exact match
	 * finds the download.
	 */
	private String gameName;
	private String gameContent;// 一句话简介（接口字段 NavInfo）
	private String gameIconUrl;
	private String gameDownUrl;// 安装包地址
	private String gameSize;// 大小（显示用文字）
	private String gameType;// 分类名
	/**
	 * The rating is a double, so fractional values such as 4.5 are kept.
	 */
	private double grade;// 评分
	private boolean isGift;// 有无礼包
	/**
	 * GameOpenTools.IsInstall treats a null or empty value as not installed.
	 */
	private String packageName;
	private int downNum;// 下载人数
	private int gameGiftNo;// 礼包种类数

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getGameContent() {
		return gameContent;
	}

	public void setGameContent(String gameContent) {
		this.gameContent = gameContent;
	}

	/** NavInfo 就是简介，同 setGameContent */
	public void setNavInfo(String navInfo) {
		this.gameContent = navInfo;
	}

	public String getGameIconUrl() {
		return gameIconUrl;
	}

	public void setGameIconUrl(String gameIconUrl) {
		this.gameIconUrl = gameIconUrl;
	}

	public String getGameDownUrl() {
		return gameDownUrl;
	}

	public void setGameDownUrl(String gameDownUrl) {
		this.gameDownUrl = gameDownUrl;
	}

	public String getGameSize() {
		return gameSize;
	}

	public void setGameSize(String gameSize) {
		this.gameSize = gameSize;
	}

	public String getGameType() {
		return gameType;
	}

	public void setGameType(String gameType) {
		this.gameType = gameType;
	}

	public double getGrade() {
		return grade;
	}

	public void setGrade(double grade) {
		this.grade = grade;
	}

	public boolean isIsGift() {
		return isGift;
	}

	public void setIsGift(boolean isGift) {
		this.isGift = isGift;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getDownNum() {
		return downNum;
	}

	public void setDownNum(int downNum) {
		this.downNum = downNum;
	}

	public int getGameGiftNo() {
		return gameGiftNo;
	}

	public void setGameGiftNo(int gameGiftNo) {
		this.gameGiftNo = gameGiftNo;
	}
}
