package com.quaralix.linkshop.common;

import com.quaralix.linkshop.androidext.LinkshopApplication;

/**
 * Holds the application for code that has no Context. The single instance is also used as a
 * monitor (AsLoadTextView notifies on it).
 */
public class ApplicationkHelper {

	private static final ApplicationkHelper instance = new ApplicationkHelper();

	private volatile LinkshopApplication linkshopApplication;

	private ApplicationkHelper() {
	}

	public static ApplicationkHelper getInstance() {
		return instance;
	}

	public LinkshopApplication getLinkshopApplication() {
		return linkshopApplication;
	}

	public void setLinkshopApplication(LinkshopApplication linkshopApplication) {
		this.linkshopApplication = linkshopApplication;
	}
}
