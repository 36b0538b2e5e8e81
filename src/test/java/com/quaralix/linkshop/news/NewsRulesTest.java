package com.quaralix.linkshop.news;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Filter;

import com.quaralix.linkshop.activities.common.AutoCompleteAdapter;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.NewsDO;
import com.quaralix.linkshop.common.SearchStringCache;
import com.quaralix.linkshop.db.dao.NewsDAO;
import com.quaralix.linkshop.db.entity.NewsInDB;
import com.quaralix.linkshop.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the news jobs rest on: stored news by tab and subject, the search history. */
@RunWith(RobolectricTestRunner.class)
public class NewsRulesTest {

	/** Server items as JSONHelper reads them, stored as the list screens store them. */
	@Test
	public void storedNewsMatchWholeTabCodesAndSubjectIds() throws Exception {
		StringBuilder data = new StringBuilder("[{\"id\":1,\"title\":\"t1\",\"type\":\"0|98\",\"subId\":\"11\"},"
				+ "{\"id\":2,\"title\":\"t2\",\"type\":\"8\",\"subId\":\"1|11\"},"
				+ "{\"id\":3,\"title\":\"t3\",\"type\":\"a\",\"subId\":\"\"}");
		for (int id = 10; id < 22; id++) {
			data.append(",{\"id\":").append(id).append(",\"title\":\"p").append(id).append("\",\"type\":\"3\"}");
		}
		List<NewsDO> news = JSONHelper.json2NewsList(new JSONObject("{\"code\":0,\"data\":" + data + "]}"));
		NewsDAO dao = new NewsDAO(RuntimeEnvironment.getApplication());
		dao.batchInsert(NewsInDB.batchChange(news));

		assertEquals("[2]", ids(dao.selectWithType("8", 1)));
		assertEquals("[1]", ids(dao.selectWithType("98", 1)));
		assertEquals("[1]", ids(dao.selectWithType("0", 1)));
		assertEquals("[3]", ids(dao.selectWithType("a", 1)));
		assertEquals("[2]", ids(dao.selectWithSubId(1, 1)));
		assertEquals("[2, 1]", ids(dao.selectWithSubId(11, 1)));
		// ten a page, newest id first
		assertEquals("[21, 20, 19, 18, 17, 16, 15, 14, 13, 12]", ids(dao.selectWithType("3", 1)));
		assertEquals("[11, 10]", ids(dao.selectWithType("3", 2)));
	}

	/** The history, newest first, offers each entry holding the typed text once, five at most. */
	@Test
	public void searchHistorySuggestions() {
		Context context = RuntimeEnvironment.getApplication();
		for (String s : new String[] {"超市", "百货", "社区超市", "超市", "超市生鲜", "大超市", "超市物流", "小超市"}) {
			SearchStringCache.saveContent(context, s);
		}
		List<String> history = SearchStringCache.getContent(context);
		assertEquals("小超市", history.get(0));
		final AutoCompleteAdapter adapter = new AutoCompleteAdapter(context, history, 5);
		adapter.getFilter().filter("超市 ", new Filter.FilterListener() {
			public void onFilterComplete(int count) {
			}
		});
		AppHost.settle(300);
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(adapter.getItem(i));
		}
		assertEquals("[小超市, 超市物流, 大超市, 超市生鲜, 超市]", shown.toString());
	}

	private static String ids(List<NewsDO> news) {
		List<Long> ids = new ArrayList<Long>();
		for (NewsDO n : news) {
			ids.add(n.getId());
		}
		return ids.toString();
	}
}
