package com.quaralix.linkshop.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this runs onUpgrade on existing installs. onCreate only runs when the database file
	 * is first created.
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
	
	/**
	 * Opens linkshop.db at DEFAULT_VERSION with the default cursor factory.
	 */
	public SQLiteHelper(Context context){
		this(context,null);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("info","create db");
		// Column order matters here: the DAOs insert with positional "values(?,...)" lists in
		// exactly this order.
		db.execSQL("create table if not exists news ( id integer primary key,subid text,title text,desc text,publishtime text,commentnum integer,imgurl text,type text)");
		db.execSQL("create table if not exists imgnews ( id integer primary key,title text,publishtime text,imgurl text,type text,iszt integer)");
		db.execSQL("create table if not exists subject ( id integer primary key,title text,publishtime text)");
		db.execSQL("create table if not exists newsdetail ( id integer primary key,title text,content text,publishtime text,commentnum integer,prefixid integer,nextid integer,shareurl text)");
		db.execSQL("create table if not exists comment ( id integer primary key,fid integer,username text,content text,sendtime text)");
		db.execSQL("create table if not exists housenews ( id integer primary key,title text,desc text,commentnum integer,imgurl text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("info","oldVersion="+oldVersion);
		Log.i("info","newVersion="+newVersion);
		
		// An upgrade only adds housenews if it is absent. Other tables keep their existing
		// columns, so changes to them need their own statements here.
		db.execSQL("create table if not exists housenews ( id integer primary key,title text,desc text,commentnum integer,imgurl text)");
	}

}
