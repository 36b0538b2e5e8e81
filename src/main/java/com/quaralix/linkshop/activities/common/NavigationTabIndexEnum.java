/*
 * Maps each navigation tab to its tag string; getStringValue returns the text given in the
 * constant's declaration.
 */
package com.quaralix.linkshop.activities.common;

/**
 * Tags of the five navigation tabs. NavigationActivity parses a tag back with Integer.parseInt and
 * uses it as the index of the tab's icons, so the values are "0".."4" in the order the tabs are
 * added.
 */
public enum NavigationTabIndexEnum {
	/**
	 * Any added or reordered tab must keep the values contiguous from "0" in the order the tabs
	 * are added.
	 */
	NEWS_LIST("0"), HOT_THREAD_LIST("1"), ZHAOPIN("2"), USER_CENTER("3"), MORE("4");

	private final String stringValue;

	private NavigationTabIndexEnum(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getStringValue() {
		return stringValue;
	}
}
