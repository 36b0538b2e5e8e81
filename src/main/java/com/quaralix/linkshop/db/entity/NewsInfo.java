/*
 * Names the news table and its columns and builds its create statement. subid and type are text
 * columns that NewsDAO searches with LIKE for pipe-delimited entries such as |3|5|.
 */
package com.quaralix.linkshop.db.entity;

public interface NewsInfo {

	String TABLE_NAME = "news";

	String ID = "id";
	String SUBID = "subid";
	String TITLE = "title";
	String DESC = "desc";
	String PUBLISHTIME = "publishtime";
	String COMMENTNUM = "commentnum";
	String IMGURL = "imgurl";
	String TYPE = "type";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + SUBID + " text," + TITLE + " text," + DESC + " text," 
			+ PUBLISHTIME + " text," + COMMENTNUM + " integer," + IMGURL + " text," + TYPE + " text)";

}
