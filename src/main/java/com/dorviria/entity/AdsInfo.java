/*
 * Plain holder for one carousel ad; Rel_ID only means something together with OpenType, which says
 * what kind of id it holds.
 */
package com.dorviria.entity;

/**
 * @Description: 首页轮播广告
 */
public class AdsInfo {
	private int ID;
	private String Title;
	private String Img;// 图片地址
	private int OpenType;// 1 打开文章，2 打开游戏
	private int Rel_ID;// 文章ID或游戏ID

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String Title) {
		this.Title = Title;
	}

	public void setImg(String Img) {
		this.Img = Img;
	}

	public int getOpenType() {
		return OpenType;
	}

	public void setOpenType(int OpenType) {
		this.OpenType = OpenType;
	}

	public int getRel_ID() {
		return Rel_ID;
	}

	public void setRel_ID(int Rel_ID) {
		this.Rel_ID = Rel_ID;
	}
}
