/*
 * Mutable holder for one comment, filled only through setters; id and floor start at 0, and the
 * other fields start null.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;

/**
 * A comment on a news item, a thread or a shuo.
 */
public class CommentDO {

	private long id;
	private String nick;
	private String content;
	private Date time;
	/**
	 * Stored as given; nothing here checks, computes or orders it.
	 */
	private int floor;

	public CommentDO() {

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

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}
}
