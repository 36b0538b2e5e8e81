/*
 * Names the comment table and its columns and gives its create statement; if not exists lets the
 * statement run again on a database that already has the table.
 */
package com.quaralix.linkshop.db.entity;

public interface CommentInfo {

	String TABLE_NAME = "comment";

	String ID = "id";
	String FID = "fid";
	String USERNAME = "username";
	String CONTENT = "content";
	String SENDTIME = "sendtime";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + FID + " integer," + USERNAME + " text," + CONTENT + " text,"
			+ SENDTIME + " text)";

}
