/*
 * Names the subject table with its id, title and publish time columns, and gives its create
 * statement, which runs only if the table is absent.
 */
package com.quaralix.linkshop.db.entity;

public interface SubjectInfo {

	String TABLE_NAME = "subject";

	String ID = "id";
	String TITLE = "title";
	String PUBLISHTIME = "publishtime";

	static final String CREATE_TABLE_SQL = "create table if not exists " + TABLE_NAME
			+ " ( " + ID + " integer primary key," + TITLE + " text," + PUBLISHTIME + " text)";

}
