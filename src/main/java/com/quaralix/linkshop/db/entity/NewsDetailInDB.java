/*
 * Carries one newsdetail row between NewsDO and NewsDetailDAO.insert, with the publish time held
 * as formatted text. NewsDetailDAO.insert reads these getters to fill eight placeholders by
 * position, so the values must line up with the column order in NewsDetailInfo.
 */
package com.quaralix.linkshop.db.entity;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.util.DateUtil;

import java.io.Serializable;

public class NewsDetailInDB implements Serializable, NewsDetailInfo {
	
	private static final long serialVersionUID = 1671566653637695559L;
	
	private int id;
	private String title;
	private String content;
	private String publishtime;
	private int commentnum;
	private int prefixid;
	private int nextid;
	private String shareurl;
	
	public NewsDetailInDB(){
		
	}
	
	

	/**
	 * The parameter order follows the table's column order.
	 */
	public NewsDetailInDB(int id, String title, String content, String publishtime, int commentnum, int prefixid,
			int nextid, String shareurl) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.publishtime = publishtime;
		this.commentnum = commentnum;
		this.prefixid = prefixid;
		this.nextid = nextid;
		this.shareurl = shareurl;
	}



	/**
	 * id, prefixid and nextid are cast to int, so values wider than int keep only their low 32
	 * bits. The date becomes text through DateUtil.format, and a null news throws
	 * NullPointerException.
	 */
	public static NewsDetailInDB changeFromNewsDO(NewsDO news){
		NewsDetailInDB newsDetailInDB = new NewsDetailInDB((int)news.getId(), news.getTitle(), news.getContent(), DateUtil.format(news.getPublishTime()),news.getCommentNum(), (int)news.getPrefixId(), (int)news.getNextId(), news.getShareUrl());
		
		return newsDetailInDB;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublishtime() {
		return publishtime;
	}

	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(int commentnum) {
		this.commentnum = commentnum;
	}

	public int getPrefixid() {
		return prefixid;
	}

	public void setPrefixid(int prefixid) {
		this.prefixid = prefixid;
	}

	public int getNextid() {
		return nextid;
	}

	public void setNextid(int nextid) {
		this.nextid = nextid;
	}

	public String getShareurl() {
		return shareurl;
	}

	public void setShareurl(String shareurl) {
		this.shareurl = shareurl;
	}


}
