/*
 * Stores and reads full news articles in the newsdetail table, turning rows into NewsDO. Here
 * insert opens and closes its own writable connection, so it is called once per article.
 * selectById reads one article and selectLastIds reads the two highest ids. Every public method is
 * synchronized on the instance and sets the shared db field between opening and closing it.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.NewsDetailInDB;
import com.quaralix.linkshop.db.entity.NewsDetailInfo;
import com.quaralix.linkshop.util.DateUtil;

public class NewsDetailDAO {

	private SQLiteHelper helper;
	private SQLiteDatabase db;

	public NewsDetailDAO(Context context) {
		helper = new SQLiteHelper(context);
	}

	/**
	 * With insert or ignore, an existing row with the same id stays unchanged, yet the method
	 * still returns 1; -1 comes only from a null argument. The values go in by position and must
	 * follow the NewsDetailInfo column order.
	 */
	public synchronized long insert(NewsDetailInDB newsDetail) {

		long result = -1;

		if (newsDetail == null) {
			return result;
		}

		openWritableDB();
		db.execSQL(
				"insert or ignore into " + NewsDetailInfo.TABLE_NAME + " values(?,?,?,?,?,?,?,?)",
				new Object[] { newsDetail.getId(), newsDetail.getTitle(), newsDetail.getContent(),
						newsDetail.getPublishtime(),newsDetail.getCommentnum(), newsDetail.getPrefixid(), newsDetail.getNextid(), newsDetail.getShareurl() });
		closeDB();

		result = 1;

		return result;
	}

	public synchronized NewsDO selectById(int id){
		NewsDO newsDO = null;
		
		String[] columns = {NewsDetailInfo.ID,NewsDetailInfo.TITLE,NewsDetailInfo.CONTENT,NewsDetailInfo.PUBLISHTIME,NewsDetailInfo.COMMENTNUM,NewsDetailInfo.PREFIXID,NewsDetailInfo.NEXTID,NewsDetailInfo.SHAREURL};
		
		openReadableDB();
		// id is the primary key, so at most one row comes back. If there is none, moveToFirst
		// fails and the method returns null.
		Cursor c = db.query(NewsDetailInfo.TABLE_NAME, columns, NewsDetailInfo.ID + " = ?", new String[]{id+""}, null, null, null);
		
		if (c != null && c.moveToFirst()){
			newsDO = new NewsDO();
			newsDO.setId(c.getInt(c.getColumnIndex(NewsDetailInfo.ID)));
			newsDO.setTitle(c.getString(c.getColumnIndex(NewsDetailInfo.TITLE)));
			newsDO.setContent(c.getString(c.getColumnIndex(NewsDetailInfo.CONTENT)));
			newsDO.setPublishTime(DateUtil.parse(c.getString(c.getColumnIndex(NewsDetailInfo.PUBLISHTIME))));
			newsDO.setCommentNum(c.getInt(c.getColumnIndex(NewsDetailInfo.COMMENTNUM)));
			newsDO.setPrefixId(c.getInt(c.getColumnIndex(NewsDetailInfo.PREFIXID)));
			newsDO.setNextId(c.getInt(c.getColumnIndex(NewsDetailInfo.NEXTID)));
			newsDO.setShareUrl(c.getString(c.getColumnIndex(NewsDetailInfo.SHAREURL)));
		}
		
		c.close();
		closeDB();
		
		return newsDO;
	}
	
	public synchronized int[] selectLastIds(){
		int[] ids = null;
		
		String[] columns = {NewsDetailInfo.ID};
		
		openReadableDB();
		// Reads at most two ids, highest first, through limit 0,2. The array always has length 2,
		// and slots without a row stay 0: ids 41, 40, 39 give {41, 40}, a single row 7 gives {7,
		// 0}, and an empty table gives {0, 0}.
		Cursor c = db.query(NewsDetailInfo.TABLE_NAME, columns, null, null, null, null, NewsDetailInfo.ID+" desc", 0+",2");
		
		if(c != null){
			ids = new int[2];
			int i = 0;
			while(c.moveToNext()){
				ids[i++] = c.getInt(c.getColumnIndex(NewsDetailInfo.ID));
			}
		}
		
		c.close();
		closeDB();
			
		return ids;
	}
	
	private void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Waits in two-second steps while other threads hold the lock, then reopens if the connection
	 * came back closed; openReadableDB below does the same for reads.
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
