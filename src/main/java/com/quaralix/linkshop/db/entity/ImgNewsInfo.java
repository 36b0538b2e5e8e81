/*
 * Names the imgnews table and its columns and builds its create statement, with id as the integer
 * primary key and iszt as an integer column; ImgNewsInDB implements it to share the names.
 */
package com.quaralix.linkshop.db.entity;

public interface ImgNewsInfo {

	String TABLE_NAME = "imgnews";

	String ID = "id";
	String TITLE = "title";
	String PUBLISHTIME = "publishtime";
	String IMGURL = "imgurl";
	String TYPE = "type";
	String ISZT = "iszt";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + TITLE + " text," + PUBLISHTIME + " text," + IMGURL + " text," + TYPE + " text,"+ISZT+" integer)";

}
