/*
 * Mutable holder used for list rows, gallery items and full articles alike, so which fields are
 * filled depends on the caller that built it. Unset fields stay null, 0 or false. An article also
 * carries its neighbours' ids, its comment list and the last comment page number side by side, and
 * nothing here keeps them consistent with commentNum.
 */
package com.quaralix.linkshop.biz;

import java.util.Date;
import java.util.List;

/**
 * A news item: a list row, a gallery item or a full article with its comments.
 * type and subid hold the categories and subjects the item belongs to, joined with "|".
 */
public class NewsDO {

	private long id;
	private String tag;
	private String title;
	private String imgUrl;
	private String desc;
	private Date publishTime;
	private int commentNum;
	/**
	 * A flag of its own, not derived from imgUrl; nothing keeps the two in step.
	 */
	private boolean hasImg;
	/** Category codes, e.g. "0|4". */
	private String type;
	/** Subject ids, e.g. "7". */
	private String subid;
	/** 0 for an article, 1 for a subject (gallery items). */
	private int iszt;
	/** HTML body of the article. */
	private String content;
	private String shareUrl;
	/** Id of the previous article. */
	private long prefixId;
	/** Id of the next article. */
	private long nextId;
	/**
	 * Stored as given, not copied, so changes made through the caller's reference show here.
	 */
	private List<CommentDO> commentDOList;
	/** Last comment page loaded. */
	private int commentPage;

	public NewsDO() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Date getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public boolean isHasImg() {
		return hasImg;
	}

	public void setHasImg(boolean hasImg) {
		this.hasImg = hasImg;
	}

	/**
	 * Returns the joined string, so a caller looking for one category must split it first: "0|4"
	 * holds the codes 0 and 4.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubid() {
		return subid;
	}

	public void setSubid(String subid) {
		this.subid = subid;
	}

	/**
	 * Nothing here enforces the 0 or 1 range; any int is stored.
	 */
	public int getIszt() {
		return iszt;
	}

	public void setIszt(int iszt) {
		this.iszt = iszt;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	/**
	 * prefixId and nextId are 0 until set, like every long here.
	 */
	public long getPrefixId() {
		return prefixId;
	}

	public void setPrefixId(long prefixId) {
		this.prefixId = prefixId;
	}

	public long getNextId() {
		return nextId;
	}

	public void setNextId(long nextId) {
		this.nextId = nextId;
	}

	public List<CommentDO> getCommentDOList() {
		return commentDOList;
	}

	public void setCommentDOList(List<CommentDO> commentDOList) {
		this.commentDOList = commentDOList;
	}

	/**
	 * Zero until a page number is stored.
	 */
	public int getCommentPage() {
		return commentPage;
	}

	public void setCommentPage(int commentPage) {
		this.commentPage = commentPage;
	}
}
