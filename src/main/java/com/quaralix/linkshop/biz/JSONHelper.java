/*
 * Turns server JSON replies into the app's data objects: keys, users, news, shuo posts, comments,
 * subjects, navigation entries, mixed items, threads and jobs. Public list methods take one array
 * from a reply object under a fixed key ("data", "data0" or "data1"). They run each element
 * through a single-item mapper and drop items for which the mapper returned null. Detail methods
 * read the nested "data" object and then pass that same object to a comment-list mapper. Every
 * method is static and keeps no state, and failures are logged through android.util.Log. A failure
 * gives an empty list from list methods or null from single-object methods, so callers must handle
 * both.
 */
package com.quaralix.linkshop.biz;

import android.util.Log;

import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.DateUtil;
import com.quaralix.linkshop.util.StringUtil;
import com.quaralix.linkshop.util.TextUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
	/**
	 * Maps one key entry, and each field is set only when its key is present. Any exception is
	 * logged and yields null, including the NullPointerException from a null jo or a JSONException
	 * when "id" cannot be read as an int.
	 */
	public static KeyDO json2KeyDO(JSONObject jo) {
		KeyDO key = new KeyDO();
		try {
			if (jo.has("id")) {
				key.setId(jo.getInt("id"));
			}
			if (jo.has("title")) {
				key.setTitle(jo.getString("title"));
			}
			if(jo.has("islook")){
				// Any non-zero value counts as looked: islook 0 gives false, while 1 or 2 give
				// true.
				int isl = jo.getInt("islook");
				if(isl == 0){
					key.setLook(false);
				}else{
					key.setLook(true);
				}
			}
		} catch (Exception e) {
			// Returning null is what lets the list methods skip this one entry instead of failing
			// the whole list.
			Log.e("KeyDO", e.getMessage(), e);
			key = null;
		}
		return key;
	}
	
	/**
	 * Reads the "data0" array. A null reply gives an empty list. A missing "data0" key makes
	 * getJSONArray throw, and the catch logs it and also returns an empty list, so the result is
	 * never null.
	 */
	public static List<KeyDO> json2KeyList(JSONObject jo) {
		List<KeyDO> list = null;
		try {
			if (jo == null) {
				list = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data0");
				if (jsonArr == null) {
					list = CollectionUtil.newArrayList();
				} else {
					list = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						// An element that is not a JSON object makes this cast throw. The outer
						// catch then replaces the whole list, including items already added, with
						// an empty one.
						JSONObject key = (JSONObject) jsonArr.get(i);
						KeyDO keyDO = json2KeyDO(key);
						if (keyDO != null) {
							list.add(keyDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("keys list", e.getMessage(), e);
			list = CollectionUtil.newArrayList();
		}
		return list;
	}
	
	
	/**
	 * Same mapping and failure rules as json2KeyList, but it reads the "data1" array.
	 */
	public static List<KeyDO> json2KeyListOther2(JSONObject jo) {
		List<KeyDO> list = null;
		try {
			if (jo == null) {
				list = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data1");
				if (jsonArr == null) {
					list = CollectionUtil.newArrayList();
				} else {
					list = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject key = (JSONObject) jsonArr.get(i);
						KeyDO keyDO = json2KeyDO(key);
						if (keyDO != null) {
							list.add(keyDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("keys list", e.getMessage(), e);
			list = CollectionUtil.newArrayList();
		}
		return list;
	}
	
	/**
	 * Differs from json2KeyList only in reading the "data" array.
	 */
	public static List<KeyDO> json2KeyListOther(JSONObject jo) {
		List<KeyDO> list = null;
		try {
			if (jo == null) {
				list = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					list = CollectionUtil.newArrayList();
				} else {
					list = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject key = (JSONObject) jsonArr.get(i);
						KeyDO keyDO = json2KeyDO(key);
						if (keyDO != null) {
							list.add(keyDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("keys list", e.getMessage(), e);
			list = CollectionUtil.newArrayList();
		}
		return list;
	}
	
	/**
	 * Reads user fields from the nested "data" object, not from the top level. Null input returns
	 * null directly. A missing or non-object "data" throws, and the catch also returns null, so
	 * null covers both cases. The server key "imgUrl" feeds setImgurl.
	 */
	public static UserDO json2UserDO(final JSONObject jo) {
		UserDO u = null;
		try {
			if (jo == null) {
				return null;
			} else {
				JSONObject jdata = jo.getJSONObject("data");
				if (jdata == null) {
					return null;
				} else {
					u = new UserDO();
				}
				if (jdata.has("account")) {
					u.setAccount(jdata.getString("account"));
				}
				if (jdata.has("nick")) {
					u.setNick(jdata.getString("nick"));
				}
				if (jdata.has("sign")) {
					u.setSign(jdata.getString("sign"));
				}
				if (jdata.has("imgUrl")) {
					u.setImgurl(jdata.getString("imgUrl"));
				}
				
			}
		} catch (Exception e) {
			Log.e("UserDO", e.getMessage(), e);
			u = null;
		}
		return u;
	}

	/**
	 * Builds a full news item from the nested "data" object. The title is trimmed, but content and
	 * shareUrl are kept as sent, and prefixId and nextId are read as longs. Any exception,
	 * including one from DateUtil.parse, discards the whole object and returns null.
	 */
	public static NewsDO json2NewsDODetail(JSONObject jo) {
		NewsDO newsDO = null;
		try {
			if (jo == null) {
				return null;
			}
			JSONObject jdata = jo.getJSONObject("data");
			if (jdata == null) {
				return null;
			} else {
				newsDO = new NewsDO();
			}

			if (jdata.has("id")) {
				newsDO.setId(jdata.getLong("id"));
			}
			if (jdata.has("title")) {
				newsDO.setTitle(jdata.getString("title").trim());
			}
			if (jdata.has("content")) {
				newsDO.setContent(jdata.getString("content"));
			}
			if (jdata.has("shareUrl")) {
				newsDO.setShareUrl(jdata.getString("shareUrl"));
			}
			if (jdata.has("publishTime")) {
				newsDO.setPublishTime(DateUtil.parse(jdata.getString("publishTime")));
			}
			if (jdata.has("commentNum")) {
				newsDO.setCommentNum(jdata.getInt("commentNum"));
			}
			if (jdata.has("prefixId")) {
				newsDO.setPrefixId(jdata.getLong("prefixId"));
			}
			if (jdata.has("nextId")) {
				newsDO.setNextId(jdata.getLong("nextId"));
			}

			// Comments are read from the same "data" object under "comments", and the setter is
			// skipped when the list is empty. json2CommentList catches only JSONException, so any
			// other exception it raises reaches this catch and makes the whole item null.
			List<CommentDO> commentDOList = json2CommentList(jdata);
			if (!CollectionUtil.isEmpty(commentDOList)) {
				newsDO.setCommentDOList(commentDOList);
			}
		} catch (Exception e) {
			Log.e("NewsDO", e.getMessage(), e);
			newsDO = null;
		}

		return newsDO;
	}
	
	/**
	 * Builds a shuo post from nested "data". Its author comes from "userNick" and its date from
	 * "times", whereas news uses "publishTime". Its comments go through json2ShuoCommentList,
	 * whose comment author key differs from the one json2CommentList uses.
	 */
	public static ShuoDO json2ShuoDetail(JSONObject jo) {
		ShuoDO shuoDO = null;
		try {
			if (jo == null) {
				return null;
			}
			JSONObject jdata = jo.getJSONObject("data");
			if (jdata == null) {
				return null;
			} else {
				shuoDO = new ShuoDO();
			}

			if (jdata.has("id")) {
				shuoDO.setId(jdata.getLong("id"));
			}
			if (jdata.has("userNick")) {
				shuoDO.setNick(jdata.getString("userNick"));
			}
			if (jdata.has("content")) {
				shuoDO.setContent(jdata.getString("content"));
			}
			if (jdata.has("shareUrl")) {
				shuoDO.setShareUrl(jdata.getString("shareUrl"));
			}
			if (jdata.has("commentNum")) {
				shuoDO.setCommentNum(jdata.getInt("commentNum"));
			}
			if (jdata.has("times")) {
				shuoDO.setTimes(DateUtil.parse(jdata.getString("times")));
			}

			List<CommentDO> commentDOList = json2ShuoCommentList(jdata);
			if (!CollectionUtil.isEmpty(commentDOList)) {
				shuoDO.setCommentDOList(commentDOList);
			}
		} catch (Exception e) {
			Log.e("ShuoDO", e.getMessage(), e);
			shuoDO = null;
		}

		return shuoDO;
	}
	
	
	/**
	 * jdata must be non-null, because has() is called before the try. A missing "comments" key
	 * gives an empty list. If "comments" is present but not an array, getJSONArray throws, the
	 * error is logged and the empty list is returned. A non-object element raises
	 * ClassCastException, which this catch does not handle, so it reaches the caller.
	 */
	public static List<CommentDO> json2ShuoCommentList(JSONObject jdata) {
		List<CommentDO> commentList = CollectionUtil.newArrayList();
		boolean has = jdata.has("comments");
		try {
			if (has) {
				JSONArray commentArr = jdata.getJSONArray("comments");
				if (commentArr != null) {
					int len = commentArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject comment = (JSONObject) commentArr.get(i);
						CommentDO cdo = json2ShuoCommentDO(comment);
						if (cdo != null) {
							commentList.add(cdo);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e("comments list", e.getMessage(), e);
		}
		return commentList;
	}
	
	/**
	 * Maps one comment of a shuo post and takes the author name from "commentAuthor". An exception
	 * from getLong or DateUtil.parse is logged and returns null, so the caller drops just that
	 * comment.
	 */
	private static CommentDO json2ShuoCommentDO(JSONObject jo) {
		CommentDO cdo = new CommentDO();
		try {
			if (jo.has("commentId")) {
				cdo.setId(jo.getLong("commentId"));
			}
			if (jo.has("commentAuthor")) {
				cdo.setNick(jo.getString("commentAuthor"));
			}
			if (jo.has("commentTime")) {
				cdo.setTime(DateUtil.parse(jo.getString("commentTime")));
			}
			if (jo.has("commentContent")) {
				String content = (jo.getString("commentContent"));
				cdo.setContent(content);
			}
		} catch (Exception e) {
			Log.e("CommentDO", e.getMessage(), e);
			cdo = null;
		}
		return cdo;
	}
	
	/**
	 * Walks the comments the same way as json2ShuoCommentList but maps each one with
	 * json2CommentDO, and the news and thread detail mappers both use it. The same rules hold:
	 * jdata must be non-null, and a missing "comments" key yields an empty list.
	 */
	public static List<CommentDO> json2CommentList(JSONObject jdata) {
		List<CommentDO> commentList = CollectionUtil.newArrayList();
		boolean has = jdata.has("comments");
		try {
			if (has) {
				JSONArray commentArr = jdata.getJSONArray("comments");
				if (commentArr == null) {
					commentList = null;
				} else {
					int len = commentArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject comment = (JSONObject) commentArr.get(i);
						CommentDO cdo = json2CommentDO(comment);
						if (cdo != null) {
							commentList.add(cdo);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e("comments list", e.getMessage(), e);
		}
		return commentList;
	}

	/**
	 * Differs from json2ShuoCommentDO only in reading the author from "commentNick".
	 */
	private static CommentDO json2CommentDO(JSONObject jo) {
		CommentDO cdo = new CommentDO();
		try {
			if (jo.has("commentId")) {
				cdo.setId(jo.getLong("commentId"));
			}
			if (jo.has("commentNick")) {
				cdo.setNick(jo.getString("commentNick"));
			}
			if (jo.has("commentTime")) {
				cdo.setTime(DateUtil.parse(jo.getString("commentTime")));
			}
			if (jo.has("commentContent")) {
				String content = (jo.getString("commentContent"));
				cdo.setContent(content);
			}
		} catch (Exception e) {
			Log.e("CommentDO", e.getMessage(), e);
			cdo = null;
		}
		return cdo;
	}

	/**
	 * Maps the "data" array into news summaries via json2NewsDO. A null reply, a missing key or a
	 * non-object element each end in an empty list, while an element whose own fields fail is
	 * simply skipped.
	 */
	public static List<NewsDO> json2NewsList(JSONObject jo) {
		List<NewsDO> newsList = null;
		try {
			if (jo == null) {
				newsList = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					newsList = CollectionUtil.newArrayList();
				} else {
					newsList = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject news = (JSONObject) jsonArr.get(i);
						NewsDO newsDO = json2NewsDO(news);
						if (newsDO != null) {
							newsList.add(newsDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("news list", e.getMessage(), e);
			newsList = CollectionUtil.newArrayList();
		}
		return newsList;
	}
	
	/**
	 * Maps the "data1" array. Unlike json2NewsList it checks has() first, so a reply without
	 * "data1" returns an empty list without logging an error.
	 */
	public static List<NewsDO> json2ImgNewsList(JSONObject jo) {
		List<NewsDO> newsList = null;
		try {
			if (jo == null) {
				newsList = CollectionUtil.newArrayList();
			} else {
				if(!jo.has("data1")){
					newsList = CollectionUtil.newArrayList();
				}else{
					JSONArray jsonArr = jo.getJSONArray("data1");
					if (jsonArr == null) {
						newsList = CollectionUtil.newArrayList();
					} else {
						newsList = CollectionUtil.newArrayList();
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							JSONObject news = (JSONObject) jsonArr.get(i);
							NewsDO newsDO = json2NewsDO(news);
							if (newsDO != null) {
								newsList.add(newsDO);
							}
						}
					}
				}	
			}
		} catch (Exception e) {
			Log.e("news list", e.getMessage(), e);
			newsList = CollectionUtil.newArrayList();
		}
		return newsList;
	}	

	/**
	 * Maps the "data" array to subjects, with the same failure handling as json2NewsList.
	 */
	public static List<SubjectDO> json2SubjectList(JSONObject jo) {
		List<SubjectDO> subjectList = null;
		try {
			if (jo == null) {
				subjectList = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					subjectList = CollectionUtil.newArrayList();
				} else {
					subjectList = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject news = (JSONObject) jsonArr.get(i);
						SubjectDO subjectDO = json2SubjectDO(news);
						if (subjectDO != null) {
							subjectList.add(subjectDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("subject list", e.getMessage(), e);
			subjectList = CollectionUtil.newArrayList();
		}
		return subjectList;
	}

	/**
	 * Reads navigation entries from "data0". It checks has() first, so a missing key gives an
	 * ordinary empty result rather than a logged error.
	 */
	public static List<NavigationDO> json2NaviList(JSONObject jo) {
		List<NavigationDO> naviList = null;
		try {
			if (jo == null) {
				naviList = CollectionUtil.newArrayList();
			} else {
				if(!jo.has("data0")){
					naviList = CollectionUtil.newArrayList();
				}else{
					JSONArray jsonArr = jo.getJSONArray("data0");
					if (jsonArr == null) {
						naviList = CollectionUtil.newArrayList();
					} else {
						naviList = CollectionUtil.newArrayList();
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							JSONObject news = (JSONObject) jsonArr.get(i);
							NavigationDO naviDO = json2NaviDO(news);
							if (naviDO != null) {
								naviList.add(naviDO);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("navi list", e.getMessage(), e);
			naviList = CollectionUtil.newArrayList();
		}
		return naviList;
	}
	

	/**
	 * Same as json2NaviList, but it reads "data1".
	 */
	public static List<NavigationDO> json2NaviListOther(JSONObject jo) {
		List<NavigationDO> naviList = null;
		try {
			if (jo == null) {
				naviList = CollectionUtil.newArrayList();
			} else {
				if(!jo.has("data1")){
					naviList = CollectionUtil.newArrayList();
				}else{
					JSONArray jsonArr = jo.getJSONArray("data1");
					if (jsonArr == null) {
						naviList = CollectionUtil.newArrayList();
					} else {
						naviList = CollectionUtil.newArrayList();
						int len = jsonArr.length();
						for (int i = 0; i < len; i++) {
							JSONObject news = (JSONObject) jsonArr.get(i);
							NavigationDO naviDO = json2NaviDO(news);
							if (naviDO != null) {
								naviList.add(naviDO);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("navi list", e.getMessage(), e);
			naviList = CollectionUtil.newArrayList();
		}
		return naviList;
	}

	/**
	 * Maps the "data" array to mixed items via json2MixDO. Errors follow the same list rules as
	 * the other list methods.
	 */
	public static List<MixDO> json2MyList(JSONObject jo) {
		List<MixDO> mixDOList = null;
		try {
			if (jo == null) {
				mixDOList = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					mixDOList = CollectionUtil.newArrayList();
				} else {
					mixDOList = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject news = (JSONObject) jsonArr.get(i);
						MixDO mixDO = json2MixDO(news);
						if (mixDO != null) {
							mixDOList.add(mixDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("mixDO list", e.getMessage(), e);
			mixDOList = CollectionUtil.newArrayList();
		}
		return mixDOList;
	}
	
	/**
	 * The keys "CommentDesc" and "CommentNick" start with a capital letter and must match the
	 * server exactly, because JSONObject.has is case-sensitive. type is read as an int, so a
	 * non-numeric type makes the whole item null.
	 */
	private static MixDO json2MixDO(JSONObject jo) {
		MixDO mo = new MixDO();
		try {
			if (jo.has("id")) {
				mo.setId(jo.getLong("id"));
			}
			if (jo.has("type")) {
				mo.setType(jo.getInt("type"));
			}
			if (jo.has("title")) {
				mo.setTitle(jo.getString("title"));
			}
			if (jo.has("CommentDesc")) {
				mo.setCommentDesc(jo.getString("CommentDesc"));
			}
			if (jo.has("CommentNick")) {
				mo.setCommentNick(jo.getString("CommentNick"));
			}
			if (jo.has("times")) {
				mo.setTimes(DateUtil.parse(jo.getString("times")));
			}
			if (jo.has("commentNum")) {
				mo.setCommentNum(jo.getInt("commentNum"));
			}
			if (jo.has("pic")) {
				mo.setPic(jo.getString("pic"));
			}
		} catch (Exception e) {
			Log.e("MixDO", e.getMessage(), e);
			mo = null;
		}
		return mo;
	}

	/**
	 * Maps "data" into thread summaries through json2ThreadDO, with the same list failure rules.
	 */
	public static List<ThreadDO> json2ThreadList(JSONObject jo) {
		List<ThreadDO> threadList = null;
		try {
			if (jo == null) {
				threadList = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					threadList = CollectionUtil.newArrayList();
				} else {
					threadList = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject news = (JSONObject) jsonArr.get(i);
						ThreadDO threadDO = json2ThreadDO(news);
						if (threadDO != null) {
							threadList.add(threadDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("thread list", e.getMessage(), e);
			threadList = CollectionUtil.newArrayList();
		}
		return threadList;
	}
	
	
	/**
	 * Maps "data" into job summaries through json2JobDO, which fills only the summary fields.
	 */
	public static List<JobDO> json2JobList(JSONObject jo) {
		List<JobDO> jobList = null;
		try {
			if (jo == null) {
				jobList = CollectionUtil.newArrayList();
			} else {
				JSONArray jsonArr = jo.getJSONArray("data");
				if (jsonArr == null) {
					jobList = CollectionUtil.newArrayList();
				} else {
					jobList = CollectionUtil.newArrayList();
					int len = jsonArr.length();
					for (int i = 0; i < len; i++) {
						JSONObject news = (JSONObject) jsonArr.get(i);
						JobDO jobDO = json2JobDO(news);
						if (jobDO != null) {
							jobList.add(jobDO);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("job list", e.getMessage(), e);
			jobList = CollectionUtil.newArrayList();
		}
		return jobList;
	}
	
	/**
	 * Creates the JobDO before parsing and sets it to null on null input or on any exception.
	 * Fields come from the nested "data" object, and each string is trimmed before it is stored.
	 * Most server keys differ from the setter names, for example "Dysp" feeds setSalary and "Fzr"
	 * feeds setLianxiren. A server key that changes name therefore leaves its field unset without
	 * any log entry.
	 */
	public static JobDO json2JobDetail(JSONObject jo) {
		JobDO jobDO = new JobDO();
		try {
			if (jo == null) {
				jobDO = null;
			} else {
				JSONObject jdata = jo.getJSONObject("data");
				if (jdata == null) {
					jobDO = null;
				} 
				else {
					if(jdata.has("id")){
						// The job id is read as an int, while news and thread ids are read as
						// longs.
						jobDO.setJid(jdata.getInt("id"));
					}
					if(jdata.has("jobs")){
						jobDO.setJname(jdata.getString("jobs").trim());
					}
					if(jdata.has("Companyname")){
						jobDO.setComname(jdata.getString("Companyname").trim());
					}
					if(jdata.has("tjsj")){
						jobDO.setTjsj(jdata.getString("tjsj").trim());
					}
					if(jdata.has("c_WorkLocation")){
						jobDO.setWorkcity(jdata.getString("c_WorkLocation").trim());
					}
					if(jdata.has("Dysp")){
						jobDO.setSalary(jdata.getString("Dysp").trim());
					}
					if(jdata.has("workYear")){
						jobDO.setYear(jdata.getString("workYear").trim());
					}
					if(jdata.has("renshu")){
						jobDO.setRenshu(jdata.getString("renshu").trim());
					}
					if(jdata.has("jobxz")){
						jobDO.setXingzhi(jdata.getString("jobxz").trim());
					}
					if(jdata.has("degree")){
						jobDO.setXueli(jdata.getString("degree").trim());
					}
					if(jdata.has("Adcontent")){
						jobDO.setJob_jieshao(jdata.getString("Adcontent").trim());
					}
					if(jdata.has("companyProperity")){
						jobDO.setCompany_xinzhi(jdata.getString("companyProperity").trim());
					}
					if(jdata.has("Industry")){
						jobDO.setCompany_hangye(jdata.getString("Industry").trim());
					}
					if(jdata.has("dizhi")){
						jobDO.setCompany_dizhi(jdata.getString("dizhi").trim());
					}
					if(jdata.has("comintroduction")){
						jobDO.setCom_jieshao(jdata.getString("comintroduction").trim());
					}
					if(jdata.has("Fzr")){
						jobDO.setLianxiren(jdata.getString("Fzr").trim());
					}
					if(jdata.has("website")){
						// The trimmed website string goes through TextUtil.deleteHttp before it is
						// stored.
						jobDO.setWebsite(TextUtil.deleteHttp(jdata.getString("website").trim()));
					}
					if(jdata.has("dianhua")){
						jobDO.setPhone(jdata.getString("dianhua").trim());
					}
					if(jdata.has("email")){
						jobDO.setEmail(jdata.getString("email").trim());
					}
					if(jdata.has("comzipcode")){
						jobDO.setPostno(jdata.getString("comzipcode").trim());
					}
					if(jdata.has("Companyid")){
						jobDO.setComid(jdata.getString("Companyid").trim());
					}
				}
			}
		} catch (Exception e) {
			Log.e("JobDODetail", e.getMessage(), e);
			jobDO = null;
		}
		return jobDO;
	}
	
	
	/**
	 * Maps one job list entry, reading five of the detail keys (id, jobs, Companyname, tjsj,
	 * c_WorkLocation). It reads them directly from the element rather than from a nested "data"
	 * object. A null element returns null, and json2JobList then skips it.
	 */
	public static JobDO json2JobDO(JSONObject jo) {
		JobDO jobDO = new JobDO();
		try {
			if (jo == null) {
				jobDO = null;
			} else {
				if(jo.has("id")){
					jobDO.setJid(jo.getInt("id"));
				}
				if(jo.has("jobs")){
					jobDO.setJname(jo.getString("jobs").trim());
				}
				if(jo.has("Companyname")){
					jobDO.setComname(jo.getString("Companyname").trim());
				}
				if(jo.has("tjsj")){
					jobDO.setTjsj(jo.getString("tjsj").trim());
				}if(jo.has("c_WorkLocation")){
					jobDO.setWorkcity(jo.getString("c_WorkLocation").trim());
				}
			}
		} catch (Exception e) {
			Log.e("JobDO", e.getMessage(), e);
			jobDO = null;
		}
		return jobDO;
	}
	

	/**
	 * Builds a thread detail from nested "data", trimming title and userNick but not content or
	 * shareUrl. Comments come from json2CommentList and are set only when the list is non-empty.
	 * Any exception yields null.
	 */
	public static ThreadDO json2ThreadDetail(JSONObject jo) {
		ThreadDO threadDO = null;
		try {
			if (jo == null) {
				threadDO = null;
			} else {
				JSONObject jdata = jo.getJSONObject("data");
				if (jdata == null) {
					threadDO = null;
				} else {
					threadDO = new ThreadDO();
					if (jdata.has("id")) {
						threadDO.setId(jdata.getLong("id"));
					}
					if (jdata.has("title")) {
						threadDO.setTitle(jdata.getString("title").trim());
					}
					if (jdata.has("content")) {
						threadDO.setContent(jdata.getString("content"));
					}
					if (jdata.has("userNick")) {
						threadDO.setUserNick(jdata.getString("userNick").trim());
					}
					if (jdata.has("commentNum")) {
						threadDO.setCommentNum(jdata.getInt("commentNum"));
					}
					if (jdata.has("publishTime")) {
						threadDO.setPublishTime(DateUtil.parse(jdata.getString("publishTime")));
					}
					if (jdata.has("shareUrl")) {
						threadDO.setShareUrl(jdata.getString("shareUrl"));
					}
					if (jdata.has("nextId")) {
						threadDO.setNextId(jdata.getLong("nextId"));
					}
					if (jdata.has("prefixId")) {
						threadDO.setPrefixId(jdata.getLong("prefixId"));
					}
					List<CommentDO> commentDOList = json2CommentList(jdata);
					if (!CollectionUtil.isEmpty(commentDOList)) {
						threadDO.setCommentDOList(commentDOList);
					}
				}
			}
		} catch (Exception e) {
			Log.e("json2ThreadDetail", e.getMessage(), e);
			threadDO = null;
		}
		return threadDO;
	}

	/**
	 * Maps one thread summary. viewCount is read only here and not in json2ThreadDetail.
	 */
	private static ThreadDO json2ThreadDO(JSONObject jo) {
		ThreadDO threadDO = new ThreadDO();
		try {
			if (jo.has("id")) {
				threadDO.setId(jo.getLong("id"));
			}
			if (jo.has("title")) {
				threadDO.setTitle(jo.getString("title").trim());
			}
			if (jo.has("userNick")) {
				threadDO.setUserNick(jo.getString("userNick").trim());
			}
			if (jo.has("viewCount")) {
				threadDO.setViewCount(jo.getInt("viewCount"));
			}
			if (jo.has("commentNum")) {
				threadDO.setCommentNum(jo.getInt("commentNum"));
			}
			if(jo.has("hasImg")){
				// Only an exact 1 means true: hasImg 1 gives true, while 0 or 2 give false. This
				// differs from islook, where any non-zero value is true.
				threadDO.setHasImg(jo.getInt("hasImg") == 1?true:false) ;
			}
		} catch (Exception e) {
			Log.e("ThreadDO", e.getMessage(), e);
			threadDO = null;
		}
		return threadDO;
	}

	/**
	 * Maps one news summary, whose id can come from "tid" (read as an int) or from "id" (read as a
	 * long). "id" is applied second, so with {"tid":5,"id":9} the id ends up 9, and with only
	 * "tid":5 it is 5.
	 */
	private static NewsDO json2NewsDO(JSONObject jo) {
		NewsDO newsDO = new NewsDO();
		try {
			if(jo.has("tid")){
				newsDO.setId(jo.getInt("tid"));
			}
			if(jo.has("tag")){
				newsDO.setTag(jo.getString("tag"));
			}
			if (jo.has("id")) {
				newsDO.setId(jo.getLong("id"));
			}
			if (jo.has("title")) {
				newsDO.setTitle(jo.getString("title").trim());
			}
			if (jo.has("imgUrl")) {
				newsDO.setImgUrl(jo.getString("imgUrl").trim());
			}
			if (jo.has("desc")) {
				// desc is passed through StringUtil.oneLineTrim, with "\r\n" as its second
				// argument, before it is stored.
				newsDO.setDesc(StringUtil.oneLineTrim(jo.getString("desc"),"\r\n"));
			}
			if (jo.has("publishTime")) {
				newsDO.setPublishTime(DateUtil.parse(jo.getString("publishTime")));
			}
			if (jo.has("commentNum")) {
				newsDO.setCommentNum(jo.getInt("commentNum"));
			}
			if(jo.has("hasImg")){
				// Uses the same rule as json2ThreadDO: only hasImg 1 gives true.
				newsDO.setHasImg(jo.getInt("hasImg") == 1?true:false) ;
			}
			if(jo.has("type")){
				newsDO.setType(jo.getString("type")) ;
			}
			if(jo.has("subId")){
				newsDO.setSubid(jo.getString("subId"));
			}
			// iszt is read as an int, while type and subId are kept as strings.
			if(jo.has("iszt")){
				newsDO.setIszt(jo.getInt("iszt"));
			}
		} catch (Exception e) {
			Log.e("NewsDO", e.getMessage(), e);
			newsDO = null;
		}
		return newsDO;
	}

	/**
	 * Maps one subject, and a failure makes it null so json2SubjectList skips it.
	 */
	private static SubjectDO json2SubjectDO(JSONObject jo) {
		SubjectDO subjectDO = new SubjectDO();
		try {
			if (jo.has("id")) {
				subjectDO.setId(jo.getLong("id"));
			}
			if (jo.has("title")) {
				subjectDO.setTitle(jo.getString("title").trim());
			}
			if (jo.has("imgUrl")) {
				subjectDO.setImgUrl(jo.getString("imgUrl").trim());
			}
			if (jo.has("publishTime")) {
				subjectDO.setPublishTime(DateUtil.parse(jo.getString("publishTime")));
			}
		} catch (Exception e) {
			Log.e("SubjectDO", e.getMessage(), e);
			subjectDO = null;
		}
		return subjectDO;
	}
	
	/**
	 * Maps one navigation entry. attcategory is read with getString, which coerces a numeric value
	 * to its text, so the field always holds a trimmed string.
	 */
	private static NavigationDO json2NaviDO(JSONObject jo) {
		NavigationDO naviDO = new NavigationDO();
		try {
//			{"id":282,"title":"中国","attcategory":"1"}
			if (jo.has("id")) {
				naviDO.setId(jo.getLong("id"));
			}
			if (jo.has("title")) {
				naviDO.setTitle(jo.getString("title").trim());
			}
			if (jo.has("attcategory")) {
				naviDO.setAttcategory(jo.getString("attcategory").trim());
			}
		} catch (Exception e) {
			Log.e("NavigationDO", e.getMessage(), e);
			naviDO = null;
		}
		return naviDO;
	}
}
