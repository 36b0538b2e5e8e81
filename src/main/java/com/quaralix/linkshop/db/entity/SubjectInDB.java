/*
 * Holds one subject row for the subject table, with the publish time kept as text. The static
 * converters turn SubjectDO objects into rows for SubjectDAO.batchInsert, and the getters supply
 * the three values in column order.
 */
package com.quaralix.linkshop.db.entity;

import com.quaralix.linkshop.biz.SubjectDO;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.io.Serializable;
import java.util.List;

public class SubjectInDB implements Serializable,SubjectInfo {
	
	private static final long serialVersionUID = 6796153124155452024L;
	
	private int id;
	private String title;
	private String publishtime;
	
	public SubjectInDB(){
		
	}
	
	public SubjectInDB(int id, String title, String publishtime) {
		this.id = id;
		this.title = title;
		this.publishtime = publishtime;
	}

	/**
	 * Casts the id to int and formats the date with DateUtil.format; a null subject throws
	 * NullPointerException.
	 */
	public static SubjectInDB changeFromSubjectDO(SubjectDO subject){
		SubjectInDB result = new SubjectInDB((int)subject.getId(), subject.getTitle(), DateUtil.format(subject.getPublishTime()));
		return result;
	}
	
	/**
	 * A null list gives null and an empty list gives an empty list, and element order is kept; a
	 * null element throws NullPointerException.
	 */
	public static List<SubjectInDB> batchChange(List<SubjectDO> oldlist){
		List<SubjectInDB> newlist = null;
		if(oldlist == null) {
			return null;
		}else{
			newlist = CollectionUtil.newArrayList();
			for(SubjectDO s : oldlist){
				newlist.add(changeFromSubjectDO(s));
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

}
