/*
 * Tests the local stores the activities use: DAOs from DAOFactory fed with rows built from
 * JSONHelper output, the stored user in UserDOHolder, and the SearchStringCache history. Each test
 * gets a fresh Activity, and the factory is set up with it before any getDAO call. The news helper
 * shapes server JSON so that list parsing, conversion to DB rows, insertion and paged queries run
 * as one path.
 */
package com.quaralix.linkshop.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.quaralix.linkshop.biz.CommentDO;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.SearchStringCache;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.db.dao.CommentDAO;
import com.quaralix.linkshop.db.dao.DAOFactory;
import com.quaralix.linkshop.host.AppHost;
import com.quaralix.linkshop.db.dao.DaoNames;
import com.quaralix.linkshop.db.dao.ImgNewsDAO;
import com.quaralix.linkshop.db.dao.NewsDAO;
import com.quaralix.linkshop.db.entity.CommentInDB;
import com.quaralix.linkshop.db.entity.ImgNewsInDB;
import com.quaralix.linkshop.db.entity.NewsInDB;
import com.quaralix.linkshop.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The local stores: the DAOs as the activities reach them, the bound user and the search history. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Drops the factory left by an earlier test so that getFactory is set up again with this
		// test's activity.
		AppHost.forgetDaoFactory();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DAOFactory.getFactory(activity);
	}

	/** A server list, each item {id, type, subId, imgUrl}. */
	private static List<NewsDO> news(String key, Object[][] items) throws Exception {
		JSONArray array = new JSONArray();
		for (Object[] item : items) {
			array.put(new JSONObject().put("id", item[0]).put("title", "t" + item[0]).put("type", item[1])
					.put("subId", item[2]).put("imgUrl", item[3]).put("publishTime", "2013-05-02 04:00:00"));
		}
		// The key "data" goes to the news parser; any other key (the tests use "data1") goes to
		// the gallery parser.
		return key.equals("data") ? JSONHelper.json2NewsList(new JSONObject().put(key, array))
				: JSONHelper.json2ImgNewsList(new JSONObject().put(key, array));
	}

	@Test
	public void newsArePagedByTenAndMatchedOnWholeCodes() throws Exception {
		// Ids 1–12 carry "0|4". Id 13 carries "14" with subId "17", and id 14 carries "4" with
		// subIds "7|9" and the only image URL.
		Object[][] items = new Object[14][];
		for (int i = 0; i < 12; i++) {
			items[i] = new Object[] { i + 1, "0|4", "", "" };
		}
		items[12] = new Object[] { 13, "14", "17", "" };
		items[13] = new Object[] { 14, "4", "7|9", " http://127.0.0.1/img/a.png" };
		NewsDAO dao = (NewsDAO) DAOFactory.getDAO(DaoNames.NEWS_DAO);
		List<NewsInDB> rows = NewsInDB.batchChange(news("data", items));
		dao.batchInsert(rows);
		// Inserted twice: the counts below hold only if a repeated id does not add a second row.
		dao.batchInsert(rows);
		// Queries return the newest id first, ten a page. 13 rows match "4", since 13 is excluded
		// because "14" is not the code "4". So page 1 is 14, 12…4 and page 2 is 3, 2, 1.
		List<NewsDO> page1 = dao.selectWithType("4", 1);
		assertEquals(10, page1.size());
		assertEquals(14, page1.get(0).getId());
		// Only id 14 was given an image URL, even with its leading space, and only it reads true.
		assertTrue(page1.get(0).isHasImg());
		assertFalse(page1.get(1).isHasImg());
		assertEquals(12, page1.get(1).getId());
		assertEquals("2013-05-02 04:00:00", DateUtil.format(page1.get(1).getPublishTime()));
		assertEquals(Arrays.asList(3L, 2L, 1L), ids(dao.selectWithType("4", 2)));
		// The "0" code reaches all twelve rows, which needs two pages of ten.
		assertEquals(12, dao.selectWithType("0", 1).size() + dao.selectWithType("0", 2).size());
		assertEquals(Arrays.asList(13L), ids(dao.selectWithType("14", 1)));
		// Sub ids also match whole codes: 7 finds 14 through "7|9", while 17 finds only 13.
		assertEquals(Arrays.asList(14L), ids(dao.selectWithSubId(7, 1)));
		assertEquals(Arrays.asList(13L), ids(dao.selectWithSubId(17, 1)));
	}

	/** Gallery items are stored under their plain tab code, four a page. */
	@Test
	public void imageNewsArePagedByFourOnTheTabCode() throws Exception {
		ImgNewsDAO dao = (ImgNewsDAO) DAOFactory.getDAO(DaoNames.IMGNEWS_DAO);
		// Five rows of "4" and one of "14": at four a page, newest first, this gives 5, 4, 3, 2
		// and then 1.
		dao.batchInsert(ImgNewsInDB.batchChange(news("data1", new Object[][] { { 1, "4", "", "a" },
				{ 2, "4", "", "b" }, { 3, "4", "", "c" }, { 4, "4", "", "d" }, { 5, "4", "", "e" }, { 6, "14", "", "f" } })));
		assertEquals(Arrays.asList(5L, 4L, 3L, 2L), ids(dao.selectWithType("4", 1)));
		assertEquals(Arrays.asList(1L), ids(dao.selectWithType("4", 2)));
		assertEquals("f", dao.selectWithType("14", 1).get(0).getImgUrl());
	}

	@Test
	public void commentsArePagedByTenForTheirNews() throws Exception {
		JSONArray comments = new JSONArray();
		for (int i = 1; i <= 12; i++) {
			comments.put(new JSONObject().put("commentId", i).put("commentNick", "n" + i)
					.put("commentContent", "c" + i).put("commentTime", "2013-05-0" + (i % 9 + 1) + " 10:00:00"));
		}
		List<CommentDO> list = JSONHelper.json2NewsDODetail(new JSONObject().put("data",
				new JSONObject().put("id", 100).put("comments", comments))).getCommentDOList();
		CommentDAO dao = (CommentDAO) DAOFactory.getDAO(DaoNames.COMMENT_DAO);
		// Ids 1–10 go under news 100 and 11–12 under 200; exactly ten rows leave page 2 of news
		// 100 empty.
		dao.batchInsert(CommentInDB.batchChange(list.subList(0, 10), 100));
		dao.batchInsert(CommentInDB.batchChange(list.subList(10, 12), 200));
		List<CommentDO> page1 = dao.selectWithFid(100, 1);
		assertEquals(10, page1.size());
		// Page 1 is in descending id order, so it opens with comment 10.
		assertEquals(10, page1.get(0).getId());
		assertEquals("n10", page1.get(0).getNick());
		assertEquals("c10", page1.get(0).getContent());
		assertEquals("2013-05-02 10:00:00", DateUtil.format(page1.get(0).getTime()));
		assertEquals(0, dao.selectWithFid(100, 2).size());
		assertEquals(Arrays.asList(12L, 11L), commentIds(dao.selectWithFid(200, 1)));
	}

	@Test
	public void boundUserIsSavedReadAndCleared() {
		assertNull(UserDOHolder.getUser(activity));
		UserDO user = new UserDO();
		user.setAccount("demo");
		user.setNick("演示用户");
		user.setPassword("demo123");
		UserDOHolder.saveUser(activity, user);
		UserDO read = UserDOHolder.getUser(activity);
		// An unset image and sign come back as these defaults.
		assertEquals(Arrays.asList("demo", "演示用户", "demo123", "noimg", "他什么都没留下"), Arrays.asList(
				read.getAccount(), read.getNick(), read.getPassword(), read.getImgurl(), read.getSign()));
		user.setImgurl("http://127.0.0.1:18089/img/avatar1.png");
		user.setSign("签名");
		UserDOHolder.saveUser(activity, user);
		// Saving null leaves the stored user as the previous save left it.
		UserDOHolder.saveUser(activity, null);
		read = UserDOHolder.getUser(activity);
		assertEquals("http://127.0.0.1:18089/img/avatar1.png", read.getImgurl());
		assertEquals("签名", read.getSign());
		UserDOHolder.clear(activity);
		assertNull(UserDOHolder.getUser(activity));
	}

	@Test
	public void searchHistoryListsNewestFirst() {
		assertNull(SearchStringCache.getContent(activity));
		SearchStringCache.saveContent(activity, "超市");
		SearchStringCache.saveContent(activity, "百货 转型");
		// A null query is not recorded, and the list reads newest first.
		SearchStringCache.saveContent(activity, null);
		assertEquals(Arrays.asList("百货 转型", "超市"), SearchStringCache.getContent(activity));
		SearchStringCache.saveContent(activity, "转型");
		SearchStringCache.saveContent(activity, "转型");
		// After two saves of "转型", one delete leaves no copy of it in the list.
		SearchStringCache.deleteContent(activity, "转型");
		assertEquals(Arrays.asList("百货 转型", "超市"), SearchStringCache.getContent(activity));
		// Clearing returns the cache to the null of a fresh start, not to an empty list.
		SearchStringCache.clear(activity);
		assertNull(SearchStringCache.getContent(activity));
	}

	private static List<Long> ids(List<NewsDO> list) {
		// The ids are boxed as Long in list order, so the list equals Arrays.asList of long
		// literals.
		Long[] ids = new Long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getId();
		}
		return Arrays.asList(ids);
	}

	private static List<Long> commentIds(List<CommentDO> list) {
		Long[] ids = new Long[list.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = list.get(i).getId();
		}
		return Arrays.asList(ids);
	}
}
