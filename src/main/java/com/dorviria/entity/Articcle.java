/*
 * Plain holder for a related article's id and title; they start as 0 and null.
 */
package com.dorviria.entity;

/**
 * @Description: 相关文章
 */
public class Articcle {
	private int id;
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
