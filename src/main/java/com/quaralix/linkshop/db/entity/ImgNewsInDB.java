/*
 * Holds one row of the imgnews table and builds it from NewsDO. The publish time is kept as text
 * made by DateUtil.format. Implementing ImgNewsInfo brings the table and column name constants
 * into the class.
 */
package com.quaralix.linkshop.db.entity;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.io.Serializable;
import java.util.List;

public class ImgNewsInDB implements Serializable, ImgNewsInfo {

	private static final long serialVersionUID = 8624688584442000457L;
	
	private int id;
	private String title;
	private String publishtime;
	private String imgurl;
	private String type;
	private int iszt;
	
	public ImgNewsInDB(){

	}
	
	
	
	public ImgNewsInDB(int id, String title, String publishtime, String imgurl, String type, int iszt) {
		this.id = id;
		this.title = title;
		this.publishtime = publishtime;
		this.imgurl = imgurl;
		this.type = type;
		this.iszt = iszt;
	}



	/**
	 * The int cast keeps only the low 32 bits if the NewsDO id is wider than int. A null news
	 * throws NullPointerException.
	 */
	public static ImgNewsInDB changeFromNewsDO(NewsDO news){
		ImgNewsInDB newsInDB = new ImgNewsInDB((int)news.getId(), news.getTitle(), DateUtil.format(news.getPublishTime()), news.getImgUrl(), news.getType(), news.getIszt());
		return newsInDB;
	}
	
	/**
	 * Returns null for a null list and an empty list for an empty one. Otherwise it returns one
	 * row per element, in the same order, and a null element throws NullPointerException.
	 */
	public static List<ImgNewsInDB> batchChange(List<NewsDO> oldlist){
		List<ImgNewsInDB> newlist = null;
		if(oldlist == null) {
			return null;
		}else{
			newlist = CollectionUtil.newArrayList();
			for(NewsDO n : oldlist){
				newlist.add(changeFromNewsDO(n));
			}
		}
		
		return newlist;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPublishtime() {
		return publishtime;
	}

	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}



	public int getIszt() {
		return iszt;
	}



	public void setIszt(int iszt) {
		this.iszt = iszt;
	}
	
	
	
}
