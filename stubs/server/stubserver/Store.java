// Server replacement (stand-in for the app's unavailable server, for tests and local runs): see LinkshopServer.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stub server (a stand-in for the app's unavailable server): the data it keeps in
 * memory, seeded from seed.txt (class path resource "/seed.txt", else stubs/server/seed.txt under
 * the working directory). The line format is described at the top of seed.txt.
 */
final class Store {

	static final String DATE = "yyyy-MM-dd HH:mm:ss";

	static final class User {
		String account, nick, password, sign;
		int no;
		Set<Integer> follows = new LinkedHashSet<Integer>();
		/** opentype -> {opentoken, openid, expire_in} */
		Map<String, String[]> binds = new HashMap<String, String[]>();
	}

	static final class Comment {
		long id;
		String nick, content;
		Date time;
	}

	/** A news item, a thread or a shuo; their comments or replies in posting order. */
	static final class Item {
		long id;
		List<String> types = new ArrayList<String>();
		List<String> subIds = new ArrayList<String>();
		String account, title, pic, content;
		Date time;
		int views;
		List<Comment> comments = new ArrayList<Comment>();
	}

	static final class Subject {
		long id;
		String title, pic;
		Date time;
	}

	/** A gallery slide: tab is a news tab code or "forum"; iszt 1 means target is a subject id. */
	static final class Gallery {
		String tab, title, pic;
		int iszt;
		long target;
	}

	static final class Key {
		int id, type;
		String category, title;
	}

	static final class Navi {
		int id, type;
		String title, attcategory;
	}

	static final class Company {
		String id, name, yetai, property, address, intro, contact, website, phone, email, zip;
	}

	static final class Job {
		int id, salaryLow, salaryHigh;
		Company company;
		String title, category, province, city, years, count, nature, degree, date, content;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Subject> subjects = new ArrayList<Subject>();
	final List<Item> news = new ArrayList<Item>();
	final List<Gallery> galleries = new ArrayList<Gallery>();
	final List<Item> threads = new ArrayList<Item>();
	final List<Item> shuos = new ArrayList<Item>();
	final List<Key> keys = new ArrayList<Key>();
	final List<Navi> navis = new ArrayList<Navi>();
	final Map<String, String> yetai = new HashMap<String, String>();
	final Map<String, Company> companies = new LinkedHashMap<String, Company>();
	final List<Job> jobs = new ArrayList<Job>();
	int versionCode;
	String versionName, versionDesc;
	private long nextId = 100000;

	/** Ids for comments and for new threads and shuos. */
	long newId() {
		return ++nextId;
	}

	static Store load() throws IOException {
		InputStream in = Store.class.getResourceAsStream("/seed.txt");
		if (in == null) {
			in = new FileInputStream(new File("stubs/server/seed.txt"));
		}
		Store s = new Store();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				try {
					s.add(line.split("\\|", -1));
				} catch (RuntimeException e) {
					throw new IOException("seed.txt line " + no + ": " + e, e);
				}
			}
		} finally {
			r.close();
		}
		return s;
	}

	private void add(String[] f) {
		String kind = f[0];
		if ("version".equals(kind)) {
			versionCode = Integer.parseInt(f[1]);
			versionName = f[2];
			versionDesc = f[3];
		} else if ("user".equals(kind)) {
			User u = new User();
			u.account = f[1];
			u.nick = f[2];
			u.password = f[3];
			u.sign = f[4];
			u.no = users.size() + 1;
			users.put(u.account, u);
		} else if ("subject".equals(kind)) {
			Subject sub = new Subject();
			sub.id = Long.parseLong(f[1]);
			sub.title = f[2];
			sub.pic = f[3];
			sub.time = date(f[4]);
			subjects.add(sub);
		} else if ("news".equals(kind)) {
			Item n = new Item();
			n.id = Long.parseLong(f[1]);
			n.types = list(f[2]);
			n.subIds = list(f[3]);
			n.title = f[4];
			n.pic = f[5];
			n.time = date(f[6]);
			n.content = f[7];
			news.add(n);
		} else if ("gallery".equals(kind)) {
			Gallery g = new Gallery();
			g.tab = f[1];
			g.iszt = Integer.parseInt(f[2]);
			g.target = Long.parseLong(f[3]);
			g.title = f[4];
			g.pic = f[5];
			galleries.add(g);
		} else if ("comment".equals(kind)) {
			seedItem(news, f[1]).comments.add(comment(f[2], f[3], f[4]));
		} else if ("thread".equals(kind)) {
			Item t = new Item();
			t.id = Long.parseLong(f[1]);
			t.types = list(f[2]);
			t.account = user(f[3]).account;
			t.title = f[4];
			t.pic = f[5];
			t.time = date(f[6]);
			t.views = Integer.parseInt(f[7]);
			t.content = f[8];
			threads.add(t);
		} else if ("reply".equals(kind)) {
			seedItem(threads, f[1]).comments.add(comment(f[2], f[3], f[4]));
		} else if ("shuo".equals(kind)) {
			Item sh = new Item();
			sh.id = Long.parseLong(f[1]);
			sh.account = user(f[2]).account;
			sh.time = date(f[3]);
			sh.pic = f[4];
			sh.content = f[5];
			shuos.add(sh);
		} else if ("shuoreply".equals(kind)) {
			seedItem(shuos, f[1]).comments.add(comment(f[2], f[3], f[4]));
		} else if ("key".equals(kind)) {
			Key k = new Key();
			k.id = Integer.parseInt(f[1]);
			k.type = Integer.parseInt(f[2]);
			k.category = f[3];
			k.title = f[4];
			keys.add(k);
		} else if ("navi".equals(kind)) {
			Navi n = new Navi();
			n.id = Integer.parseInt(f[1]);
			n.type = Integer.parseInt(f[2]);
			n.title = f[3];
			n.attcategory = f[4];
			navis.add(n);
		} else if ("follow".equals(kind)) {
			user(f[1]).follows.add(Integer.valueOf(f[2]));
		} else if ("yetai".equals(kind)) {
			yetai.put(f[1], f[2]);
		} else if ("company".equals(kind)) {
			Company c = new Company();
			c.id = f[1];
			c.name = f[2];
			c.yetai = f[3];
			c.property = f[4];
			c.address = f[5];
			c.intro = f[6];
			c.contact = f[7];
			c.website = f[8];
			c.phone = f[9];
			c.email = f[10];
			c.zip = f[11];
			companies.put(c.id, c);
		} else if ("job".equals(kind)) {
			Job j = new Job();
			j.id = Integer.parseInt(f[1]);
			j.company = companies.get(f[2]);
			if (j.company == null) {
				throw new IllegalArgumentException("no company " + f[2]);
			}
			j.title = f[3];
			j.category = f[4];
			j.province = f[5];
			j.city = f[6];
			j.salaryLow = Integer.parseInt(f[7]);
			j.salaryHigh = Integer.parseInt(f[8]);
			j.years = f[9];
			j.count = f[10];
			j.nature = f[11];
			j.degree = f[12];
			j.date = f[13];
			j.content = f[14].replace("\\n", "\r\n");
			jobs.add(j);
		} else {
			throw new IllegalArgumentException("unknown record kind " + kind);
		}
	}

	private Comment comment(String account, String time, String content) {
		Comment c = new Comment();
		c.id = newId();
		c.nick = user(account).nick;
		c.time = date(time);
		c.content = content;
		return c;
	}

	private User user(String account) {
		User u = users.get(account);
		if (u == null) {
			throw new IllegalArgumentException("no user " + account);
		}
		return u;
	}

	/** The item with that id, or null. */
	static Item find(List<Item> items, String id) {
		for (Item i : items) {
			if (String.valueOf(i.id).equals(id)) {
				return i;
			}
		}
		return null;
	}

	private static Item seedItem(List<Item> items, String id) {
		Item i = find(items, id);
		if (i == null) {
			throw new IllegalArgumentException("no item " + id);
		}
		return i;
	}

	private static List<String> list(String field) {
		List<String> l = new ArrayList<String>();
		if (field.length() > 0) {
			l.addAll(Arrays.asList(field.split(",")));
		}
		return l;
	}

	static Date date(String text) {
		try {
			return new SimpleDateFormat(DATE).parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("bad date " + text);
		}
	}
}
