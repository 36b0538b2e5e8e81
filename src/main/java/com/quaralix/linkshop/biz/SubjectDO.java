/*
 * Holds one news subject as a plain bean: an id, a title, a picture URL and a publish time. Each
 * value is set and read through its own accessor, and none is checked.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;

/**
 * A news subject.
 */
public class SubjectDO {

	private long id;
	private String title;
	private String imgUrl;
	private Date publishTime;

	public SubjectDO() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Date getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}
}
