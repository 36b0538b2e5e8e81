/*
 * Stores comments in the comment table and reads them back a page at a time. Each instance owns
 * one helper and a db field that the open methods set and closeDB closes. batchInsert opens a
 * writable database, calls insert for each item and then closes it, so insert relies on db already
 * being open. Because the methods are synchronized, calls on one instance do not use the field at
 * the same time.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.CommentDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.CommentInDB;
import com.quaralix.linkshop.db.entity.CommentInfo;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.util.List;

public class CommentDAO {
	private SQLiteHelper helper;
	private SQLiteDatabase db;

	public CommentDAO(Context context) {
		helper = new SQLiteHelper(context);
	}
	
	public synchronized long insert(CommentInDB dbo){
		long result = -1;
		
		if(dbo == null){
			return -1;
		}
		
		// "insert or ignore" skips a row that would break a table constraint, yet 1 is still
		// returned; values go in the table's column order.
		db.execSQL("insert or ignore into " + CommentInfo.TABLE_NAME + " values(?,?,?,?,?)",
				new Object[]{dbo.getId(),dbo.getFid(),dbo.getUsername(),dbo.getContent(),dbo.getSendtime()});
		
		return result = 1;
	}
	
	public synchronized void batchInsert(List<CommentInDB> dbos){
		this.openWritableDB();
		
		if(dbos != null){
			for(CommentInDB dbo : dbos){
				insert(dbo);
			}
		}else{
			closeDB();
			return;
		}
		
		closeDB();
	}

	public synchronized List<CommentDO> selectWithFid(int fid,int page){
		List<CommentDO> result =null;
		
		String[] columns = new String[]{CommentInfo.ID,CommentInfo.FID,CommentInfo.USERNAME,CommentInfo.CONTENT,CommentInfo.SENDTIME};
		
		this.openReadableDB();
		// The limit string is offset,count with 10 rows a page: page 1 gives "0,10" and page 3
		// gives "20,10"; the highest ids come first.
		Cursor cursor=db.query(CommentInfo.TABLE_NAME,columns, CommentInfo.FID + " = ?", new String[]{fid+""}, null, null
				, CommentInfo.ID + " desc", ((page - 1) * 10) + "," + 10);
		if(cursor != null){
			result = CollectionUtil.newArrayList();
			int floor =1;
			while (cursor.moveToNext()) {
				CommentDO cDO = new CommentDO();
				cDO.setId(cursor.getInt(cursor.getColumnIndex(CommentInfo.ID)));
				cDO.setContent(cursor.getString(cursor.getColumnIndex(CommentInfo.CONTENT)));
				cDO.setNick(cursor.getString(cursor.getColumnIndex(CommentInfo.USERNAME)));
				cDO.setTime(DateUtil.parse(cursor.getString(cursor.getColumnIndex(CommentInfo.SENDTIME))));
				// Floor numbers restart at 1 on each page and count down the id-descending order.
				cDO.setFloor(floor++);
				result.add(cDO);
			}
		}
		cursor.close();
		closeDB();
		
		return result;
	}
	
	private void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	private void openWritableDB() {
		db = helper.getWritableDatabase();
		// Polls every two seconds until no other thread holds the lock, then fetches the handle
		// again if it was closed in the meantime.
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
