/*
 * Plain row holder for one saved favourite news item: id, title, description, comment count and
 * picture URL. It is Serializable, and its constructor takes the values in column order with no
 * checks.
 */
package com.quaralix.linkshop.db.entity;

import java.io.Serializable;

/**
 * Row shape for the housenews table (saved favourites), in column order.
 */
public class HouseNewsInDB implements Serializable, HouseNewsInfo {

	private static final long serialVersionUID = -1185430460418270813L;

	private int id;
	private String title;
	private String desc;
	private int commentnum;
	private String imgurl;

	public HouseNewsInDB(){

	}

	/**
	 * Arguments follow the table's column order, so callers that build rows positionally must keep
	 * this order.
	 */
	public HouseNewsInDB(int id, String title, String desc, int commentnum, String imgurl) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.commentnum = commentnum;
		this.imgurl = imgurl;
	}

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(int commentnum) {
		this.commentnum = commentnum;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

}
