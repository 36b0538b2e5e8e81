/*
 * Converts CommentDO objects into comment table rows and holds one row's values. Conversion
 * narrows the id, copies nick and content, and turns the time into DateUtil.format text.
 * batchChange applies the same conversion to a whole list under one fid.
 */
package com.quaralix.linkshop.db.entity;

import com.quaralix.linkshop.biz.CommentDO;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Row shape for the comment table. fid is the id of the news the comment belongs to.
 */
public class CommentInDB implements Serializable, CommentInfo {

	private static final long serialVersionUID = 5210769484431327791L;

	private int id;
	private int fid;
	private String username;
	private String content;
	private String sendtime;

	public CommentInDB(){

	}

	public CommentInDB(int id, int fid, String username, String content, String sendtime) {
		this.id = id;
		this.fid = fid;
		this.username = username;
		this.content = content;
		this.sendtime = sendtime;
	}

	/**
	 * The id is narrowed to int, the nick becomes the username and the time is stored as
	 * DateUtil.format text.
	 */
	public static CommentInDB changeFromCommentDO(CommentDO comment, int fid){
		// The (int) cast keeps only the low 32 bits, so an id of 2^32 + 5 is stored as 5.
		CommentInDB result = new CommentInDB((int)comment.getId(), fid, comment.getNick(), comment.getContent(), DateUtil.format(comment.getTime()));
		return result;
	}

	/**
	 * Null in gives null out. Otherwise each comment is converted in order, all with the same fid.
	 */
	public static List<CommentInDB> batchChange(List<CommentDO> oldlist, int fid){
		List<CommentInDB> newlist = null;
		if(oldlist == null) {
			return null;
		}else{
			// An empty input list gives an empty list, not null. Only a null input returns null.
			newlist = CollectionUtil.newArrayList();
			for(CommentDO c : oldlist){
				newlist.add(changeFromCommentDO(c, fid));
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

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSendtime() {
		return sendtime;
	}

	public void setSendtime(String sendtime) {
		this.sendtime = sendtime;
	}

}
