/*
 * Names the newsdetail table and its eight columns and builds its create statement. NewsDetailDAO
 * inserts by position, so this column order is the order in which insert must pass its values. The
 * publish time is stored as text.
 */
package com.quaralix.linkshop.db.entity;

public interface NewsDetailInfo {

	String TABLE_NAME = "newsdetail";

	String ID = "id";
	String TITLE = "title";
	String CONTENT = "content";
	String PUBLISHTIME = "publishtime";
	String COMMENTNUM = "commentnum";
	String PREFIXID = "prefixid";
	String NEXTID = "nextid";
	String SHAREURL = "shareurl";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + TITLE + " text," + CONTENT + " text," + PUBLISHTIME + " text," + COMMENTNUM + " integer,"
			+ PREFIXID + " integer," + NEXTID + " integer," + SHAREURL + " text)";

}
