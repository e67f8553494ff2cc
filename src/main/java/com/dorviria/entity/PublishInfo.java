/*
 * Plain holder for one comment or review as shown in a list; its fields are filled one by one
 * through setters and start as 0 or null.
 */
package com.dorviria.entity;

/**
 * @Description: 游戏评价/文章评论
 */
public class PublishInfo {
	private int remark_id;// 评论ID
	private String remark;// 内容
	private int publishNum;// 回复数
	private String userNickName;
	private String time;
	private int zanNum;// 赞数
	/**
	 * A float, so fractional star ratings such as 3.5 are kept.
	 */
	private float starGrade;// 评分（星数）

	public int getRemark_id() {
		return remark_id;
	}

	public void setRemark_id(int remark_id) {
		this.remark_id = remark_id;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getPublishNum() {
		return publishNum;
	}

	public void setPublishNum(int publishNum) {
		this.publishNum = publishNum;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getZanNum() {
		return zanNum;
	}

	public void setZanNum(int zanNum) {
		this.zanNum = zanNum;
	}

	public float getStarGrade() {
		return starGrade;
	}

	public void setStarGrade(float starGrade) {
		this.starGrade = starGrade;
	}
}
