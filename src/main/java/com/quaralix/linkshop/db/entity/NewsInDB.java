/*
 * Converts NewsDO objects into news table rows and holds one row's values. Conversion narrows the
 * id and formats the publish time with DateUtil.format. It also wraps the type and subid code
 * lists in pipes, so each code, including the first and last, is enclosed by pipes and can be
 * matched with a LIKE pattern. batchChange maps a list one-to-one in order.
 */
package com.quaralix.linkshop.db.entity;

import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;

import java.io.Serializable;
import java.util.List;

/**
 * Row shape for the news table. Field order matches the positional insert in NewsDAO.
 */
public class NewsInDB implements Serializable, NewsInfo {

	private static final long serialVersionUID = -4170735187207693322L;

	private int id;
	private String subid;
	private String title;
	private String desc;
	private String publishtime;
	private int commentnum;
	private String imgurl;
	private String type;

	public NewsInDB(){

	}

	public NewsInDB(int id, String subid, String title, String desc, String publishtime, int commentnum,
			String imgurl, String type) {
		this.id = id;
		this.subid = subid;
		this.title = title;
		this.desc = desc;
		this.publishtime = publishtime;
		this.commentnum = commentnum;
		this.imgurl = imgurl;
		this.type = type;
	}

	/**
	 * The id is narrowed to int and the publish time stored as DateUtil.format text. type and
	 * subid are stored wrapped in pipes ("0|4" becomes "|0|4|") so that NewsDAO's LIKE on
	 * "%|code|%" finds every code.
	 */
	public static NewsInDB changeFromNewsDO(NewsDO news){
		// For example, type "0|4" is stored as "|0|4|". That way "%|4|%" and "%|0|%" both match,
		// while "%|40|%" does not.
		NewsInDB newsInDB = new NewsInDB((int)news.getId(), wrapPipes(news.getSubid()), news.getTitle(), news.getDesc(),
				DateUtil.format(news.getPublishTime()), news.getCommentNum(), news.getImgUrl(), wrapPipes(news.getType()));
		return newsInDB;
	}

	/**
	 * A null list gives null. Order is preserved one-to-one.
	 */
	public static List<NewsInDB> batchChange(List<NewsDO> oldlist){
		List<NewsInDB> newlist = null;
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

	/**
	 * "7" gives "|7|" and "0|4" gives "|0|4|"; a value already starting and ending with a pipe is
	 * kept, and null stays null.
	 */
	private static String wrapPipes(String codes){
		if(codes == null){
			return null;
		}
		String result = codes;
		// "7" becomes "|7" here and "|7|" after the next check. A value that already starts with a
		// pipe is left as it is.
		if(!result.startsWith("|")){
			result = "|" + result;
		}
		// The length check handles a lone pipe. "|" both starts and ends with a pipe, yet without
		// this check it would stay a single character. With it, "|" becomes "||".
		if(!result.endsWith("|") || result.length() == 1){
			result = result + "|";
		}
		return result;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getSubid() {
		return subid;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPublishtime() {
		return publishtime;
	}

	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}

	public int getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(int commentnum) {
		this.commentnum = commentnum;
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

}
