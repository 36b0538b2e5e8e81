/*
 * Eager singleton that holds the LinkshopApplication reference, so code without a Context can
 * reach it. The field stays null until setLinkshopApplication is called.
 */
package com.quaralix.linkshop.common;

import com.quaralix.linkshop.androidext.LinkshopApplication;

/**
 * Holds the application for code that has no Context. The single instance is also used as a
 * monitor (AsLoadTextView notifies on it).
 */
public class ApplicationHelper {

	private static final ApplicationHelper instance = new ApplicationHelper();

	/**
	 * volatile, so a reference set on one thread is seen by reads on other threads without
	 * locking.
	 */
	private volatile LinkshopApplication linkshopApplication;

	private ApplicationHelper() {
	}

	public static ApplicationHelper getInstance() {
		return instance;
	}

	public LinkshopApplication getLinkshopApplication() {
		return linkshopApplication;
	}

	public void setLinkshopApplication(LinkshopApplication linkshopApplication) {
		this.linkshopApplication = linkshopApplication;
	}
}
