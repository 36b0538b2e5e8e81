/*
 * Copies news rows between the news table and NewsDO objects. batchInsert writes a list of
 * NewsInDB rows, and selectWithType and selectWithSubId each read a page of ten rows, highest id
 * first, filtered on a pipe-delimited text column. Each public method sets the shared db field
 * through helper, uses it, and closes it before returning. insert relies on that field already
 * holding an open connection.
 */
package com.quaralix.linkshop.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.db.SQLiteHelper;
import com.quaralix.linkshop.db.entity.NewsInDB;
import com.quaralix.linkshop.db.entity.NewsInfo;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;
import com.quaralix.linkshop.util.StringUtil;

import java.util.List;

/**
 * Data access for the news table. The connection is held in a field and reopened for each public
 * call; the public calls are synchronized, so concurrent calls on one instance take turns.
 */
public class NewsDAO {

	private SQLiteHelper helper;
	/**
	 * Holds the connection currently in use. Each open helper replaces it and closeDB closes it,
	 * so it is only valid between those two calls.
	 */
	private SQLiteDatabase db;

	public NewsDAO(Context context) {
		helper = new SQLiteHelper(context);
	}

	/**
	 * Writes one row with insert or ignore, so a row whose id already exists is skipped and left
	 * unchanged. The method still returns 1 whenever the statement runs; -1 comes only from a null
	 * argument. It uses db as it is and needs an open writable connection, which batchInsert sets
	 * up. The eight values go in by position, so their order must follow the column order in
	 * NewsInfo.CREATE_TABLE_SQL.
	 */
	public synchronized long insert(NewsInDB news) {

		long result = -1;

		if (news == null) {
			return result;
		}

		db.execSQL(
				"insert or ignore into " + NewsInfo.TABLE_NAME + " values(?,?,?,?,?,?,?,?)",
				new Object[] { news.getId(), news.getSubid(), news.getTitle(),
						news.getDesc(), news.getPublishtime(),news.getCommentnum(), news.getImgurl(), news.getType() });

		result = 1;

		return result;
	}
	
	/**
	 * Opens one writable connection for the whole list and closes it after the last row, so every
	 * insert call reuses it. The nested synchronized insert calls re-enter the lock this thread
	 * already holds. A null list only opens and closes.
	 */
	public synchronized void batchInsert(List<NewsInDB> batchnews) {
		
		openWritableDB();
		if(batchnews != null){
			for(NewsInDB n : batchnews){
				insert(n);
			}
		}else{
			closeDB();
			return;
		}
	
		closeDB();
	}
	
	public synchronized List<NewsDO> selectWithType(String type, int page){
		List<NewsDO> news = null;
		
		String[] columns = {NewsInfo.ID,NewsInfo.SUBID,NewsInfo.TITLE,NewsInfo.DESC,NewsInfo.PUBLISHTIME,NewsInfo.COMMENTNUM,NewsInfo.IMGURL,NewsInfo.TYPE};
		
		openReadableDB();
		
		// Type holds pipe-delimited values, so wrapping the argument in |...| matches whole
		// entries: type 5 finds |3|5| but not |15|. A % or _ inside type acts as a LIKE wildcard.
		// The limit string is offset,count with page starting at 1: page 3 gives 20,10, which is
		// rows 21 to 30 by descending id.
		Cursor c = db.query(NewsInfo.TABLE_NAME, columns, NewsInfo.TYPE+" like ?", new String[]{"%|"+ type+ "|%"}, null, null, NewsInfo.ID+" desc", (page-1)*10+",10");
		
		if(c != null){
			news = CollectionUtil.newArrayList();
			while(c.moveToNext()){
				NewsDO newsDO = new NewsDO();
				newsDO.setId(c.getInt(c.getColumnIndex(NewsInfo.ID)));
				newsDO.setTitle(c.getString(c.getColumnIndex(NewsInfo.TITLE)));
				newsDO.setDesc(c.getString(c.getColumnIndex(NewsInfo.DESC)));
				// The publish time is stored as text and turned back into a date by
				// DateUtil.parse.
				newsDO.setPublishTime(DateUtil.parse(c.getString(c.getColumnIndex(NewsInfo.PUBLISHTIME))));
				newsDO.setCommentNum(c.getInt(c.getColumnIndex(NewsInfo.COMMENTNUM)));
				String imgurl = c.getString(c.getColumnIndex(NewsInfo.IMGURL));
				// hasImg is set only for a non-blank URL, but the URL itself is copied either way.
				if(imgurl != null && StringUtil.isNotBlank(imgurl)){
					newsDO.setHasImg(true);
				}
				newsDO.setImgUrl(imgurl);
				newsDO.setType(c.getString(c.getColumnIndex(NewsInfo.TYPE)));
				news.add(newsDO);
			}
		}
		
		c.close();
		closeDB();
		
		return news;
	}
	
	public synchronized List<NewsDO> selectWithSubId(int subid, int page){
		List<NewsDO> news = null;
		
		String[] columns = {NewsInfo.ID,NewsInfo.SUBID,NewsInfo.TITLE,NewsInfo.DESC,NewsInfo.PUBLISHTIME,NewsInfo.COMMENTNUM,NewsInfo.IMGURL,NewsInfo.TYPE};
		
		openReadableDB();
		
		// Uses the same paging as selectWithType, but on subid: subid 7 becomes %|7|%, which
		// matches |7|12| but not |17|.
		Cursor c = db.query(NewsInfo.TABLE_NAME, columns, NewsInfo.SUBID+" like ?", new String[]{"%|"+ subid+ "|%"}, null, null, NewsInfo.ID+" desc", (page-1)*10+",10");
		
		if(c != null){
			news = CollectionUtil.newArrayList();
			while(c.moveToNext()){
				NewsDO newsDO = new NewsDO();
				newsDO.setId(c.getInt(c.getColumnIndex(NewsInfo.ID)));
				newsDO.setTitle(c.getString(c.getColumnIndex(NewsInfo.TITLE)));
				newsDO.setDesc(c.getString(c.getColumnIndex(NewsInfo.DESC)));
				newsDO.setPublishTime(DateUtil.parse(c.getString(c.getColumnIndex(NewsInfo.PUBLISHTIME))));
				newsDO.setCommentNum(c.getInt(c.getColumnIndex(NewsInfo.COMMENTNUM)));
				String imgurl = c.getString(c.getColumnIndex(NewsInfo.IMGURL));
				if(imgurl != null && StringUtil.isNotBlank(imgurl)){
					newsDO.setHasImg(true);
				}
				newsDO.setImgUrl(imgurl);
				newsDO.setType(c.getString(c.getColumnIndex(NewsInfo.TYPE)));
				news.add(newsDO);
			}
		}
		
		c.close();
		closeDB();
		
		return news;
	}

	/**
	 * Closing only a non-null, open connection lets this run twice, or before any open, without
	 * error.
	 */
	private void closeDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Polls every two seconds while another thread holds the database lock, with no limit on the
	 * wait; an interrupt is printed and the loop carries on. The isOpen check afterwards fetches a
	 * fresh connection if the one obtained has been closed meanwhile.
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

	/**
	 * Does the same waiting and reopening as openWritableDB, for a readable connection.
	 */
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
