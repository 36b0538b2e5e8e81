/*
 * Mutable holder with no checks. id stays 0, and title and attcategory stay null, until their
 * setters run.
 */
package com.quaralix.linkshop.biz;

/**
 * A navigation item: a keyword category or a menu entry.
 */
public class NavigationDO {

	private long id;
	private String title;
	/**
	 * Kept as text exactly as set.
	 */
	private String attcategory;

	public NavigationDO() {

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

	public String getAttcategory() {
		return attcategory;
	}

	public void setAttcategory(String attcategory) {
		this.attcategory = attcategory;
	}
}
