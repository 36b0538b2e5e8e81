/*
 * Tests JSONHelper's parsers on hand-written replies. It checks which top-level key each list
 * parser reads, that list parsers give an empty list and detail parsers null on bad input, and how
 * single fields are read. Replies are written with single quotes through the json helper and
 * parsed by org.json.
 */
package com.quaralix.linkshop.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaralix.linkshop.biz.CommentDO;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.ThreadDO;
import com.quaralix.linkshop.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** JSONHelper's rules: which key each list reads, the empty-list and null contracts, and the field rules. */
@RunWith(RobolectricTestRunner.class)
public class JsonHelperTest {

	/** JSON written with ' for ". */
	private static JSONObject json(String text) throws JSONException {
		// Every ' becomes ", so a test string cannot hold a literal apostrophe.
		return new JSONObject(text.replace('\'', '"'));
	}

	@Test
	public void eachListReadsItsKey() throws Exception {
		// There are three keys with three ids: "data" holds 1, "data0" 2 and "data1" 3, so each
		// assertion below shows which key its parser reads.
		JSONObject jo = json("{'code':0,'data':[{'id':1,'title':'d','type':'1','jobs':'j'}],"
				+ "'data0':[{'id':2,'title':'d0'}],'data1':[{'id':3,'title':'d1','attcategory':'c1'}]}");
		assertEquals(1, JSONHelper.json2NewsList(jo).get(0).getId());
		assertEquals(3, JSONHelper.json2ImgNewsList(jo).get(0).getId());
		assertEquals("d0", JSONHelper.json2KeyList(jo).get(0).getTitle());
		assertEquals("d", JSONHelper.json2KeyListOther(jo).get(0).getTitle());
		assertEquals("d1", JSONHelper.json2KeyListOther2(jo).get(0).getTitle());
		assertEquals(3, JSONHelper.json2NaviListOther(jo).get(0).getId());
		assertEquals(2, JSONHelper.json2NaviList(jo).get(0).getId());
		assertEquals(1, JSONHelper.json2SubjectList(jo).get(0).getId());
		assertEquals(1, JSONHelper.json2ThreadList(jo).get(0).getId());
		assertEquals("j", JSONHelper.json2JobList(jo).get(0).getJname());
		// The type arrives as the string "1", and json2MyList reads it as the number 1.
		assertEquals(1, JSONHelper.json2MyList(jo).get(0).getType());
	}

	/** A null reply, a missing key and a bad element all give an empty list, never null. */
	@Test
	public void listsAreEmptyNeverNull() throws Exception {
		// Four failures: no reply, no list keys, arrays of non-objects, and strings where the
		// arrays belong.
		JSONObject[] replies = { null, json("{'code':0}"),
				json("{'data':[1],'data0':[1],'data1':[1]}"), json("{'data':'x','data0':'x','data1':'x'}") };
		for (JSONObject jo : replies) {
			// String.valueOf(null) gives "null", so every failure message names its reply.
			String at = String.valueOf(jo);
			assertEmpty(at, JSONHelper.json2NewsList(jo));
			assertEmpty(at, JSONHelper.json2ImgNewsList(jo));
			assertEmpty(at, JSONHelper.json2KeyList(jo));
			assertEmpty(at, JSONHelper.json2KeyListOther(jo));
			assertEmpty(at, JSONHelper.json2KeyListOther2(jo));
			assertEmpty(at, JSONHelper.json2NaviList(jo));
			assertEmpty(at, JSONHelper.json2NaviListOther(jo));
			assertEmpty(at, JSONHelper.json2SubjectList(jo));
			assertEmpty(at, JSONHelper.json2ThreadList(jo));
			assertEmpty(at, JSONHelper.json2JobList(jo));
			assertEmpty(at, JSONHelper.json2MyList(jo));
		}
		// an item whose field has the wrong type is skipped, the others are kept
		List<NewsDO> news = JSONHelper.json2NewsList(json("{'data':[{'id':'x'},{'id':4}]}"));
		assertEquals(1, news.size());
		assertEquals(4, news.get(0).getId());
	}

	/** Single objects: null for a null reply, a missing "data" or a field of the wrong type. */
	@Test
	public void singleObjectsAreNullOnFailure() throws Exception {
		JSONObject[] replies = { null, json("{'code':0}"), json("{'data':{'id':'x','commentNum':'x'}}") };
		for (JSONObject jo : replies) {
			String at = String.valueOf(jo);
			assertNull(at, JSONHelper.json2NewsDODetail(jo));
			assertNull(at, JSONHelper.json2ThreadDetail(jo));
			assertNull(at, JSONHelper.json2ShuoDetail(jo));
			assertNull(at, JSONHelper.json2JobDetail(jo));
			// json2UserDO is held to null only when "data" is absent; the bad-field reply is not
			// checked for it.
			if (jo == null || !jo.has("data")) {
				assertNull(at, JSONHelper.json2UserDO(jo));
			}
		}
		// One account field is enough to build a user.
		assertEquals("demo", JSONHelper.json2UserDO(json("{'data':{'account':'demo'}}")).getAccount());
	}

	@Test
	public void idOrderHasImgAndIslook() throws Exception {
		// {'tid':5,'id':9} gives 9 and {'tid':5} gives 5, so id wins and tid is the fallback.
		List<NewsDO> news = JSONHelper.json2NewsList(json("{'data':[{'tid':5,'id':9},{'tid':5},"
				+ "{'id':1,'hasImg':1},{'id':2,'hasImg':2},{'id':3,'hasImg':0,'desc':' a \\r\\n b '}]}"));
		assertEquals(9, news.get(0).getId());
		assertEquals(5, news.get(1).getId());
		// Only hasImg 1 sets the flag; 2 and 0 both leave it false, for news and threads alike.
		assertTrue(news.get(2).isHasImg());
		assertFalse(news.get(3).isHasImg());
		assertFalse(news.get(4).isHasImg());
		// The Java escapes put a real CR LF into the JSON. All spaces and line breaks are removed,
		// so " a CR LF b " becomes "ab".
		assertEquals("ab", news.get(4).getDesc());
		List<ThreadDO> threads = JSONHelper.json2ThreadList(json("{'data':[{'id':1,'hasImg':1},{'id':2,'hasImg':2}]}"));
		assertTrue(threads.get(0).isHasImg());
		assertFalse(threads.get(1).isHasImg());
		JSONObject keys = json("{'data0':[{'id':1,'islook':2},{'id':2,'islook':0},{'id':3,'islook':'0'},{'id':4}]}");
		// islook 2 reads true, while 0, the string '0' and a missing key all read false.
		assertTrue(JSONHelper.json2KeyList(keys).get(0).isLook());
		assertFalse(JSONHelper.json2KeyList(keys).get(1).isLook());
		assertFalse(JSONHelper.json2KeyList(keys).get(2).isLook());
		assertFalse(JSONHelper.json2KeyList(keys).get(3).isLook());
	}

	/** Details read their comments under "data"; shuo comments name the author "commentAuthor". */
	@Test
	public void commentsAreReadUnderData() throws Exception {
		String comment = "{'commentId':7,'commentNick':'nick','commentAuthor':'author',"
				+ "'commentContent':'hi','commentTime':'2013-05-02 04:00:00'}";
		// prefixId is carried over from the detail object and checked below as 3.
		NewsDO news = JSONHelper.json2NewsDODetail(json("{'data':{'id':1,'prefixId':3,'comments':[" + comment + "]}}"));
		CommentDO c = news.getCommentDOList().get(0);
		assertEquals(7, c.getId());
		assertEquals("nick", c.getNick());
		assertEquals("hi", c.getContent());
		assertEquals("2013-05-02 04:00:00", DateUtil.format(c.getTime()));
		assertEquals(3, news.getPrefixId());
		assertEquals("nick", JSONHelper.json2ThreadDetail(json("{'data':{'id':1,'comments':[" + comment + "]}}"))
				.getCommentDOList().get(0).getNick());
		assertEquals("author", JSONHelper.json2ShuoDetail(json("{'data':{'id':1,'comments':[" + comment + "]}}"))
				.getCommentDOList().get(0).getNick());
		// comments beside "data" are not read; no comments leave the list unset
		assertNull(JSONHelper.json2NewsDODetail(json("{'data':{'id':1},'comments':[" + comment + "]}"))
				.getCommentDOList());
	}

	private static void assertEmpty(String at, List<?> list) {
		assertEquals(at, 0, list.size());
	}
}
