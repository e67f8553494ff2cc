/*
 * Plain holder for one H5 game entry; all four fields are strings that stay null until set, and
 * nothing here checks them.
 */
package com.dorviria.entity;

/**
 * @Description: 轻游戏（H5）
 */
public class LightInfo {
	private String icon;// 图标地址
	private String name;
	private String content;// 简介
	private String gameUrl;// 游戏页面地址

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGameUrl() {
		return gameUrl;
	}

	public void setGameUrl(String gameUrl) {
		this.gameUrl = gameUrl;
	}
}
