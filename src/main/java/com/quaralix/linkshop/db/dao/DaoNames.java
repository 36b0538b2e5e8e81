/*
 * Tags passed to DAOFactory.getDAO and looked up as keys in the properties that DAOFactory loads.
 */
package com.quaralix.linkshop.db.dao;

public interface DaoNames {

	public static final String NEWS_DAO = "news";
	public static final String IMGNEWS_DAO = "imgnews";
	public static final String SUBJECT_DAO = "subject";
	public static final String NEWSDETAIL_DAO = "newsdetail";
	public static final String COMMENT_DAO = "comment";
	public static final String HOUSE_DAO = "housenews";
	
}
