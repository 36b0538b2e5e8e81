/*
 * Caches image news items in the img news table and reads them back by type, four per page.
 * batchInsert opens a writable database once, runs insert for each item and then closes it. insert
 * uses the db field as set by that open, so it works only inside batchInsert or after another
 * open. The public methods are synchronized on the instance, which owns the helper and the current
 * handle.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.ImgNewsInDB;
import com.quaralix.linkshop.db.entity.ImgNewsInfo;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.util.List;

public class ImgNewsDAO {
	private SQLiteHelper helper;
	private SQLiteDatabase db;

	public ImgNewsDAO(Context context) {
		helper = new SQLiteHelper(context);
	}
	public synchronized long insert(ImgNewsInDB dbo){
		long result = -1;
		
		if(dbo == null){
			return -1;
		}
		
		// Six values in the table's column order; "insert or ignore" skips a row that breaks a
		// constraint, yet 1 is still returned.
		db.execSQL("insert or ignore into " + ImgNewsInfo.TABLE_NAME + " values(?,?,?,?,?,?)",
				new Object[]{dbo.getId(),dbo.getTitle(),dbo.getPublishtime(),dbo.getImgurl(),dbo.getType(),dbo.getIszt()});
		
		return result = 1;
	}
	
	public synchronized void batchInsert(List<ImgNewsInDB> dbos){
		this.openWritableDB();
		
		// A null list opens and closes the database without writing anything.
		if(dbos != null){
			for(ImgNewsInDB dbo : dbos){
				insert(dbo);
			}
		}else{
			closeDB();
			return;
		}
		
		closeDB();
	}
	public synchronized List<NewsDO> selectWithType(String type,int pageNum){
		List<NewsDO> result =null;
		
		String[] columns = new String[]{ImgNewsInfo.ID,ImgNewsInfo.TITLE,ImgNewsInfo.PUBLISHTIME,ImgNewsInfo.IMGURL,ImgNewsInfo.TYPE,ImgNewsInfo.ISZT};
		
		this.openReadableDB();
		Cursor cursor=db.query(ImgNewsInfo.TABLE_NAME,columns, ImgNewsInfo.TYPE + " = ?", new String[]{type}, null, null
				, ImgNewsInfo.ID + " desc", ((pageNum - 1) * 4) + "," + 4);
		if(cursor != null){
			result = CollectionUtil.newArrayList();

			while (cursor.moveToNext()) {
				NewsDO ido = new NewsDO();
				ido.setId(cursor.getInt(cursor.getColumnIndex(ImgNewsInfo.ID)));
				ido.setTitle(cursor.getString(cursor.getColumnIndex(ImgNewsInfo.TITLE)));
				ido.setPublishTime(DateUtil.parse(cursor.getString(cursor.getColumnIndex(ImgNewsInfo.PUBLISHTIME))));
				ido.setImgUrl(cursor.getString(cursor.getColumnIndex(ImgNewsInfo.IMGURL)));
				ido.setType(cursor.getString(cursor.getColumnIndex(ImgNewsInfo.TYPE)));
				ido.setIszt(cursor.getInt(cursor.getColumnIndex(ImgNewsInfo.ISZT)));
				result.add(ido);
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
