/*
 * Opens the app's SQLite database, by default named linkshop.db at version 2, and creates six
 * content tables the first time it is used. Each shorter constructor fills in one more default and
 * delegates, ending in the full constructor; a null cursor factory is passed when none is given.
 */
package com.quaralix.linkshop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quaralix.linkshop.db.entity.CommentInfo;
import com.quaralix.linkshop.db.entity.HouseNewsInfo;
import com.quaralix.linkshop.db.entity.ImgNewsInfo;
import com.quaralix.linkshop.db.entity.NewsDetailInfo;
import com.quaralix.linkshop.db.entity.NewsInfo;
import com.quaralix.linkshop.db.entity.SubjectInfo;

public class SQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes existing installs run onUpgrade the next time they open the database.
	 */
	public static final int DEFAULT_VERSION = 2;
	
	public static final String DEFAULT_DB_NAME = "linkshop.db";
	
	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public SQLiteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory){
		this(context,name,factory,DEFAULT_VERSION);
	}

	public SQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory){
		this(context,DEFAULT_DB_NAME,factory);
	}
	
	public SQLiteHelper(Context context){
		this(context,null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("info","create db");
		db.execSQL(NewsInfo.CREATE_TABLE_SQL);
		db.execSQL(ImgNewsInfo.CREATE_TABLE_SQL);
		db.execSQL(SubjectInfo.CREATE_TABLE_SQL);
		db.execSQL(NewsDetailInfo.CREATE_TABLE_SQL);
		db.execSQL(CommentInfo.CREATE_TABLE_SQL);
		db.execSQL(HouseNewsInfo.CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("info","oldVersion="+oldVersion);
		Log.i("info","newVersion="+newVersion);
		
		// Every upgrade, whatever the old and new versions, runs only this statement, so the other
		// tables are left as they are.
		db.execSQL(HouseNewsInfo.CREATE_TABLE_SQL);
	}

}
