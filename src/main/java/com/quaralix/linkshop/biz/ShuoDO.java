/*
 * Mutable holder for one short post. Its comment list and the last comment page loaded sit beside
 * the post, and fields stay null or 0 until set.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;
import java.util.List;

/**
 * A short post ("shuo") with its comments.
 */
public class ShuoDO {

	private long id;
	private String nick;
	private String content;
	private String shareUrl;
	/**
	 * Set separately from commentDOList; nothing keeps the count equal to the list's size.
	 */
	private int commentNum;
	private Date times;
	/**
	 * Stored as given, not copied, so changes made through the caller's reference show here.
	 */
	private List<CommentDO> commentDOList;
	private int commentPage;

	public ShuoDO() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public Date getTimes() {
		return times;
	}

	public void setTimes(Date times) {
		this.times = times;
	}

	public List<CommentDO> getCommentDOList() {
		return commentDOList;
	}

	public void setCommentDOList(List<CommentDO> commentDOList) {
		this.commentDOList = commentDOList;
	}

	public int getCommentPage() {
		return commentPage;
	}

	public void setCommentPage(int commentPage) {
		this.commentPage = commentPage;
	}
}
