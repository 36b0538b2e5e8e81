/*
 * Mutable holder for one row of a mixed list. type decides whether id refers to a thread or a
 * shuo, and isThread and isShuo read only that field.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;

/**
 * A row of the user's own list: a thread (type 1) or a shuo (type 2), with its latest
 * comment.
 */
public class MixDO {

	private long id;
	/**
	 * Only 1 and 2 have a meaning here. Any other value, including the default 0, makes both
	 * isThread and isShuo false.
	 */
	private int type;
	private String title;
	private String commentDesc;
	private String commentNick;
	private Date times;
	/**
	 * Stored as given, not derived from commentDesc or commentNick, which describe only the latest
	 * comment.
	 */
	private int commentNum;
	/** Picture URL. */
	private String pic;

	public MixDO() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCommentDesc() {
		return commentDesc;
	}

	public void setCommentDesc(String commentDesc) {
		this.commentDesc = commentDesc;
	}

	public String getCommentNick() {
		return commentNick;
	}

	public void setCommentNick(String commentNick) {
		this.commentNick = commentNick;
	}

	public Date getTimes() {
		return times;
	}

	public void setTimes(Date times) {
		this.times = times;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public boolean isThread() {
		return type == 1;
	}

	public boolean isShuo() {
		return type == 2;
	}
}
