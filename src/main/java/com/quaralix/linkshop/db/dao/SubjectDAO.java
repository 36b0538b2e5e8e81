/*
 * Keeps subjects (id, title, publish time) in the subject table. batchInsert writes a list through
 * one writable connection, and select reads a page of twenty as SubjectDO objects, highest id
 * first. The db field is opened and closed inside each public method, and insert relies on
 * batchInsert having opened it.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.SubjectDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.SubjectInDB;
import com.quaralix.linkshop.db.entity.SubjectInfo;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.util.List;

public class SubjectDAO {

	private SQLiteHelper helper;
	private SQLiteDatabase db;

	public SubjectDAO(Context context) {
		helper = new SQLiteHelper(context);
	}

	/**
	 * Uses db without opening it, so it must run inside batchInsert or after another open. A row
	 * with an existing id is ignored and 1 is still returned.
	 */
	public synchronized long insert(SubjectInDB subject) {

		long result = -1;

		if (subject == null) {
			return result;
		}

		db.execSQL(
				"insert or ignore into " + SubjectInfo.TABLE_NAME + " values(?,?,?)",
				new Object[] { subject.getId(), subject.getTitle(), subject.getPublishtime() });

		result = 1;

		return result;
	}
	
	/**
	 * A null list opens and closes without writing; otherwise all rows share the one connection.
	 */
	public synchronized void batchInsert(List<SubjectInDB> subjects) {
		
		openWritableDB();
		if(subjects != null){
			for(SubjectInDB s : subjects){
				insert(s);
			}
		}else{
			closeDB();
			return;
		}
	
		closeDB();
	}
	
	public synchronized List<SubjectDO> select(int page){
		List<SubjectDO> subjects = null;
		
		String[] columns = {SubjectInfo.ID,SubjectInfo.TITLE,SubjectInfo.PUBLISHTIME};
		
		openReadableDB();
		
		// Pages hold 20 rows: page 1 gives 0,20 and page 2 gives 20,20.
		Cursor c = db.query(SubjectInfo.TABLE_NAME, columns, null, null, null, null, SubjectInfo.ID+" desc", (page-1)*20+",20");
		
		if(c != null){
			subjects = CollectionUtil.newArrayList();
			while(c.moveToNext()){
				SubjectDO s = new SubjectDO();
				s.setId(c.getInt(c.getColumnIndex(SubjectInfo.ID)));
				s.setTitle(c.getString(c.getColumnIndex(SubjectInfo.TITLE)));
				// The stored publish text is parsed back into a date.
				s.setPublishTime(DateUtil.parse(c.getString(c.getColumnIndex(SubjectInfo.PUBLISHTIME))));
				subjects.add(s);
			}
		}
		
		c.close();
		closeDB();
		
		return subjects;
	}

	private void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Sleeps two seconds per check while another thread holds the lock, with no cap; an interrupt
	 * is printed and ignored.
	 */
	private void openWritableDB() {
		db = helper.getWritableDatabase();
		while (db.isDbLockedByOtherThreads()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!db.isOpen()) {
			db = helper.getWritableDatabase();
		}
	}

	private void openReadableDB() {
		db = helper.getReadableDatabase();
		while (db.isDbLockedByOtherThreads()) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (!db.isOpen()) {
			db = helper.getReadableDatabase();
		}
	}
}
