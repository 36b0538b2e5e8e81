/*
 * Carries one forum thread between screens, either as a bare list row or with a page of comments
 * loaded. Every field is a plain value behind a getter and setter, and none is checked. An unset
 * int or long therefore reads as 0, a boolean as false, and a string or list as null. The only
 * logic is isNormal, which looks at type alone.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;
import java.util.List;

/**
 * A forum thread: a list row or the full thread with its comments.
 */
public class ThreadDO {

	private long id;
	private String title;
	private String content;
	private String userNick;
	private int commentNum;
	private int viewCount;
	private Date publishTime;
	private String shareUrl;
	/**
	 * prefixId and nextId are only stored here. Nothing in this class ties them to id, and both
	 * read as 0 when never set.
	 */
	private long prefixId;
	private long nextId;
	private boolean hasImg;
	/** 1 when the thread is opened from the user's own list. */
	private int type;
	private List<CommentDO> commentDOList;
	/**
	 * Stored as given; nothing keeps it in step with commentDOList or commentNum.
	 */
	private int commentPage;

	public ThreadDO() {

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserNick() {
		return userNick;
	}

	public void setUserNick(String userNick) {
		this.userNick = userNick;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public Date getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public long getPrefixId() {
		return prefixId;
	}

	public void setPrefixId(long prefixId) {
		this.prefixId = prefixId;
	}

	public long getNextId() {
		return nextId;
	}

	public void setNextId(long nextId) {
		this.nextId = nextId;
	}

	public boolean isHasImg() {
		return hasImg;
	}

	public void setHasImg(boolean hasImg) {
		this.hasImg = hasImg;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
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

	/**
	 * True for type 1, a thread opened from the user's own list.
	 */
	public boolean isNormal() {
		// Any value other than 1, including the default 0 of a fresh instance, gives false.
		return type == 1;
	}
}
