/*
 * Ties each int the publish screen receives to a constant and its title. getPublishTitle walks
 * values() in declaration order and returns the first constant whose id matches.
 */
package com.quaralix.linkshop.biz.enums;

/**
 * What the publish screen sends: a reply to news, a thread or a shuo, or a new thread or shuo.
 * The id travels as the int extra "type"; 0 (a missing extra) matches no constant.
 */
public enum CommentTypeEnum {

	REPLY_NEWS(1, "资讯评论"),
	REPLY_THREAD(2, "论坛回复"),
	PUBLISH_SHUO(3, "发表说说"),
	PUBLISH_THREAD(4, "发表帖子"),
	REPLY_SHUO(5, "回复说说");

	private final int id;
	private final String publishTitle;

	private CommentTypeEnum(int id, String publishTitle) {
		this.id = id;
		this.publishTitle = publishTitle;
	}

	public int getId() {
		return id;
	}

	/**
	 * The publish screen's title for the type with this id; "" for an unknown id.
	 */
	public static String getPublishTitle(int id) {
		for (CommentTypeEnum type : values()) {
			if (type.id == id) {
				return type.publishTitle;
			}
		}
		// Reached for any id with no constant, such as 0 or 6. The caller then gets an empty
		// title, not null.
		return "";
	}
}
