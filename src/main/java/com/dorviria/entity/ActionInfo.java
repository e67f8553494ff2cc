/*
 * Plain holder for one article list row; fields stay 0 or null until their setters run, and the
 * getters return them unchanged.
 */
package com.dorviria.entity;

/**
 * @Description: 活动/资讯列表项
 */
public class ActionInfo {
	private int ID;// 文章ID
	private String Title;// 标题
	private String Time;// 发布时间
	private String BigPic;// 大图地址，可为空

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public String getTime() {
		return Time;
	}

	public void setTime(String Time) {
		this.Time = Time;
	}

	public String getBigPic() {
		return BigPic;
	}

	public void setBigPic(String BigPic) {
		this.BigPic = BigPic;
	}
}
