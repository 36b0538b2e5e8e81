/*
 * Keeps stored news items in the house news table. insert and delete add or remove one item,
 * isHouse tests whether an id is stored, and selectInPage lists the items ten at a time. Unlike
 * the comment and image DAOs, every public method opens the database itself and closes it before
 * returning, so each method can be called on its own.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.HouseNewsInDB;
import com.quaralix.linkshop.db.entity.HouseNewsInfo;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.StringUtil;

import java.util.List;

public class HouseNewsDAO {
	private SQLiteHelper helper;
	private SQLiteDatabase db;
	
	public HouseNewsDAO(Context context) {
		helper = new SQLiteHelper(context);
	}
	
	/**
	 * 收藏
	 * @param news
	 * @return
	 */
	public synchronized long insert(HouseNewsInDB news){
		// Returns -1 only for a null item; otherwise it returns 1, even when "insert or ignore"
		// skipped the row because of a constraint.
		long result = -1;
		
		if(news == null){
			return -1;
		}
		
		openWritableDB();
		db.execSQL("insert or ignore into " + HouseNewsInfo.TABLE_NAME + " values(?,?,?,?,?)",
				new Object[]{news.getId(),news.getTitle(),news.getDesc(),news.getCommentnum(),news.getImgurl()});
		
		closeDB();
		
		return result = 1;
	}
	/**
	 * 取消收藏
	 * @param id
	 * @return
	 */
	public synchronized long delete(int id){
		long result = -1;
		
		// A negative id returns -1 without opening the database; a non-negative id returns 1
		// whether or not any row was deleted.
		if(id < 0){
			return -1;
		}
		
		openWritableDB();
		db.delete(HouseNewsInfo.TABLE_NAME, HouseNewsInfo.ID + " = ? ", new String[]{Integer.valueOf(id).toString()});
		
		closeDB();
		
		return result = 1;
	}
	
	public synchronized boolean isHouse(int id){
		boolean result = false;
		
		// False for a negative id without any query; otherwise true only if the cursor has at
		// least one row with that id.
		if(id < 0){
			return false;
		}
		
		openReadableDB();
		
		String[] columns = new String[]{HouseNewsInfo.ID};
		Cursor cursor=db.query(HouseNewsInfo.TABLE_NAME,columns, HouseNewsInfo.ID + " = ?", new String[]{Integer.valueOf(id).toString()}, null, null
								, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				result = true;
			}
		}
		cursor.close();
		closeDB();
		
		return result;
		
	}
	
	public synchronized List<NewsDO> selectInPage(int pageNum){
		List<NewsDO> result =null;
		
		String[] columns = new String[]{HouseNewsInfo.ID,HouseNewsInfo.TITLE,HouseNewsInfo.DESC,HouseNewsInfo.COMMENTNUM,HouseNewsInfo.IMGURL};
		
		openReadableDB();
		Cursor cursor=db.query(HouseNewsInfo.TABLE_NAME,columns, null, null, null, null
				, HouseNewsInfo.ID + " desc", ((pageNum - 1) * 10) + "," + 10);
		if(cursor != null){
			result = CollectionUtil.newArrayList();

			while (cursor.moveToNext()) {
				NewsDO ido = new NewsDO();
				ido.setId(cursor.getInt(cursor.getColumnIndex(HouseNewsInfo.ID)));
				ido.setTitle(cursor.getString(cursor.getColumnIndex(HouseNewsInfo.TITLE)));
				ido.setDesc(cursor.getString(cursor.getColumnIndex(HouseNewsInfo.DESC)));
				ido.setCommentNum(cursor.getInt(cursor.getColumnIndex(HouseNewsInfo.COMMENTNUM)));
				String imgurl = cursor.getString(cursor.getColumnIndex(HouseNewsInfo.IMGURL));
				// hasImg is set only for a non-blank URL; the raw URL, which may be null, is set
				// in every case.
				if(imgurl != null && StringUtil.isNotBlank(imgurl)){
					ido.setHasImg(true);
				}
				ido.setImgUrl(imgurl);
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
		// Waits in two-second steps while another thread holds the database lock, and fetches the
		// handle again if it was closed.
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
