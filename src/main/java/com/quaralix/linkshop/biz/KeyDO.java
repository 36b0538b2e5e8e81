/*
 * Mutable keyword holder. look starts false, so a new KeyDO counts as not followed until
 * setLook(true).
 */
package com.quaralix.linkshop.biz;

/**
 * A keyword a user can follow.
 */
public class KeyDO {

	/**
	 * Zero until set.
	 */
	private int id;
	private String title;
	/** True when the user follows it. */
	private boolean look;

	public KeyDO() {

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

	public boolean isLook() {
		return look;
	}

	public void setLook(boolean look) {
		this.look = look;
	}
}
