/*
 * Names the housenews table, its columns and its create statement; unlike news, this table has no
 * publish time, subid or type column.
 */
package com.quaralix.linkshop.db.entity;

public interface HouseNewsInfo {

	String TABLE_NAME = "housenews";

	String ID = "id";
	String TITLE = "title";
	String DESC = "desc";
	String COMMENTNUM = "commentnum";
	String IMGURL = "imgurl";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + TITLE + " text," + DESC + " text," + COMMENTNUM + " integer," + IMGURL + " text)";

}
