package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import imsdk.data.group.IMMyselfGroup;

/**
 * Stand-in for the app's backend (the PHP endpoints under server.example/mobile/): users, sects,
 * posts, replies, relations, favourites, applications and uploaded pictures kept in memory.
 * Called by StandInServer under a lock on this class.
 */
class Backend {
	static class User {
		String id, tel, md5, name = "", discrib = "", hip = "0", mid = "0", mpl = "0", mlname = "菜鸟";
		int jh, gyq, apply;
		Set<String> follows = new HashSet<>(), friends = new HashSet<>(), asked = new HashSet<>();
		Map<String, Long> touched = new HashMap<>();
		List<String> favors = new ArrayList<>();
	}

	static class Sect {
		String id, uid, name, mip, con, tag, groupid;
		List<String> members = new ArrayList<>();
		Set<String> applicants = new LinkedHashSet<>();
	}

	static class Msg {
		String id, uid, title, con, price, code, mid, mname;
		int type, auth, read;
		long time;
		Set<String> ups = new HashSet<>(), downs = new HashSet<>();
		List<Reply> replies = new ArrayList<>();
	}

	static class Reply {
		String id, uid, con, rcon, rname, ruid;
		long time;
		int floor;
	}

	static Map<String, User> users = new LinkedHashMap<>();
	static Map<String, String> tels = new HashMap<>();
	static Map<String, Sect> sects = new LinkedHashMap<>();
	static Map<String, Msg> msgs = new LinkedHashMap<>();
	static Map<String, byte[]> files = new HashMap<>();
	static int ids;
	static Map<String, String> q;

	static void reset() {
		users.clear();
		tels.clear();
		sects.clear();
		msgs.clear();
		files.clear();
		ids = 0;
	}

	/** A parameter, null when missing or empty. */
	static String p(String k) {
		String v = q.get(k);
		return v == null || v.isEmpty() ? null : v;
	}

	static String or(String v, String d) {
		return v == null ? d : v;
	}

	static int num(String s, int d) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return d;
		}
	}

	static String next() {
		return String.valueOf(++ids);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Answer of one endpoint: a String (text or JSON), byte[] (a picture) or null (not found). */
	static Object handle(String ep, Map<String, String> params, Map<String, byte[]> up) {
		q = params;
		files.putAll(up);
		User me = users.get(q.get("uid"));
		Msg m = msgs.get(q.get("jid"));
		Sect s = sects.get(q.get("mid"));
		int page = num(p("page"), 0), cut = num(p("conlength"), 0);
		switch (ep) {
		case "user/regist.php": {
			if (p("tel") == null || p("pass") == null)
				return "no\n";
			if (tels.containsKey(p("tel")))
				return "already have\n";
			User u = new User();
			u.id = next();
			u.tel = p("tel");
			u.md5 = md5(p("pass"));
			users.put(u.id, u);
			tels.put(u.tel, u.id);
			return json(List.of(mine(u)));
		}
		case "user/login.php": {
			if (p("tel") == null || p("pass") == null)
				return "no\n";
			User u = users.get(tels.get(p("tel")));
			if (u == null)
				return "no user\n";
			return u.md5.equalsIgnoreCase(p("pass")) ? json(List.of(mine(u))) : "pass wrong\n";
		}
		case "get/getUserNews.php": {
			if (me == null)
				return "fail";
			Sect ms = sects.get(me.mid);
			Map<String, Object> o = obj("id", me.id, "lname", "菜鸟", "level", "0", "name", me.name, "money", "0",
					"mlname", me.mlname, "mp", me.mid, "mpl", me.mpl);
			if (ms != null)
				o.putAll(obj("mname", ms.name, "groupid", ms.groupid));
			o.putAll(counters(me));
			return json(obj("user", o));
		}
		case "upload/uploadUserInfo.php":
			if (me == null)
				return "fail";
			if ("1".equals(p("type")) && p("dhi") != null)
				me.hip = p("dhi");
			if (p("nick") != null)
				me.name = p("nick");
			if (q.containsKey("discrib"))
				me.discrib = q.get("discrib");
			if (p("headtag") != null)
				me.hip = p("headtag");
			return "success";
		case "upload/uploadHeadPic.php":
			if (me == null || up.isEmpty())
				return "fail";
			me.hip = up.keySet().iterator().next();
			return "success";
		case "get/getHeadPic.php":
		case "get/getJHPic.php":
			return p("name") == null ? null : files.get(p("name"));
		case "get/getUserInfo.php": {
			User v = users.get(q.get("myuid"));
			if (me == null)
				return "[]";
			Map<String, Object> o = user(me, v);
			o.put("jhs", msgList(x -> x.uid.equals(me.id), v, 0, num(p("num"), 3), 0));
			return json(List.of(o));
		}
		case "upload/uploadRelationship.php": {
			User t = users.get(q.get("auid"));
			if (me == null || t == null)
				return "fail";
			me.touched.put(t.id, now());
			t.touched.put(me.id, now());
			switch (p("role") + "/" + p("relation")) {
			case "0/1":
				me.follows.add(t.id);
				return "success";
			case "1/1":
				me.follows.remove(t.id);
				return "success";
			case "2/2":
				// a request both ways makes friends
				if (t.asked.remove(me.id)) {
					me.friends.add(t.id);
					t.friends.add(me.id);
				} else
					me.asked.add(t.id);
				return "askwaitting";
			case "0/2":
				me.friends.remove(t.id);
				t.friends.remove(me.id);
				return "success";
			}
			return "fail";
		}
		case "get/getFriend.php": {
			if (me == null)
				return "[]";
			List<String> l = new ArrayList<>();
			if ("0".equals(p("type")))
				l.addAll(me.friends);
			else if ("1".equals(p("type"))) {
				l.addAll(me.touched.keySet());
				l.sort(Comparator.comparing(me.touched::get).reversed());
			} else {
				Set<String> all = new LinkedHashSet<>(me.follows);
				all.addAll(me.friends);
				l.addAll(all);
			}
			List<Object> o = new ArrayList<>();
			for (String id : page(l, page, 15)) {
				Map<String, Object> u = user(users.get(id), me);
				u.put("lastime", me.touched.getOrDefault(id, 0L));
				o.add(u);
			}
			return json(o);
		}
		case "get/getJH.php": {
			int type = num(p("type"), 0);
			if (me != null)
				me.jh = 0;
			return json(msgList(x -> type == 0 || x.type == type, me, page, 15, cut));
		}
		case "get/getJHDetail.php":
			if (m == null)
				return "[]";
			m.read++;
			return json(List.of(msg(m, 0)));
		case "get/getJHReply.php": {
			if (m == null)
				return "[]";
			List<Object> o = new ArrayList<>();
			for (int i = m.replies.size() - 1 - page * 15, n = 0; i >= 0 && n < 15; i--, n++) {
				Reply r = m.replies.get(i);
				User a = users.get(r.uid);
				Map<String, Object> j = obj("id", r.id, "uid", r.uid, "con", r.con, "time", r.time, "floor", r.floor,
						"hip", a.hip, "level", "0", "name", a.name);
				if (r.rcon != null)
					j.putAll(obj("rcon", r.rcon, "rname", r.rname, "ruid", r.ruid));
				o.add(j);
			}
			return json(o);
		}
		case "upload/addReply.php": {
			if (me == null || m == null)
				return "fail";
			Reply r = new Reply();
			r.id = next();
			r.uid = me.id;
			r.con = or(p("con"), "");
			r.time = System.currentTimeMillis();
			r.floor = m.replies.size() + 1;
			for (Reply o : m.replies)
				if (o.id.equals(p("jrid"))) {
					r.rcon = o.con;
					r.ruid = o.uid;
					r.rname = users.get(o.uid).name;
				}
			m.replies.add(r);
			return "success";
		}
		case "upload/updown.php":
			if (me == null || m == null)
				return "fail";
			("1".equals(p("type")) ? m.downs : m.ups).add(me.id);
			return "success";
		case "upload/addFavor.php":
			if (me == null || m == null)
				return "fail";
			me.favors.remove(m.id);
			if (!"1".equals(p("isRemove")))
				me.favors.add(0, m.id);
			return "success";
		case "get/getFavor.php": {
			if (me == null)
				return "[]";
			List<Object> o = new ArrayList<>();
			for (String id : page(me.favors, page, 15))
				o.add(msg(msgs.get(id), cut));
			return json(o);
		}
		case "get/getGYQ.php":
			if (me == null)
				return "[]";
			me.gyq = 0;
			return json(msgList(x -> x.uid.equals(me.id) || me.follows.contains(x.uid) || me.friends.contains(x.uid),
					me, page, 15, cut));
		case "get/getUserCon.php": {
			String auid = q.get("auid");
			return json(msgList(x -> x.uid.equals(auid), me, page, 15, cut));
		}
		case "get/getMpCon.php": {
			String mid = q.get("mid");
			return json(msgList(x -> x.mid.equals(mid), me, page, 15, cut));
		}
		case "upload/addMJ.php":
		case "upload/addYL.php":
		case "upload/addJG.php": {
			if (me == null)
				return "fail";
			Msg x = new Msg();
			x.id = next();
			x.uid = me.id;
			x.title = or(p("title"), "");
			x.con = or(p("con"), "");
			x.time = now();
			x.type = ep.contains("JG") ? 1 : ep.contains("MJ") ? 2 : 3;
			x.auth = num(p("authorise"), 0);
			x.price = or(p("price"), "0");
			x.code = or(p("code"), "");
			// the sect of the author when posting (the app always sends mid 1005)
			x.mid = me.mid;
			x.mname = sects.containsKey(me.mid) ? sects.get(me.mid).name : "";
			msgs.put(x.id, x);
			for (User u : users.values())
				if (u != me) {
					u.jh++;
					if (u.follows.contains(me.id) || u.friends.contains(me.id))
						u.gyq++;
				}
			return "success|" + x.id;
		}
		case "upload/uploadJHPic.php":
			// RecommendActivity uploads "<key>" and shows "<key>.jpg"
			for (String k : up.keySet())
				if (!k.matches(".*\\.(jpg|png)"))
					files.put(k + ".jpg", up.get(k));
			return "success";
		case "get/getMPTopList.php": {
			List<Sect> l = new ArrayList<>(sects.values());
			if ("1".equals(p("type")))
				l.sort(Comparator.comparing((Sect x) -> Integer.parseInt(x.id)).reversed());
			else
				l.sort(Comparator.comparing(Backend::hyd).reversed());
			List<Object> o = new ArrayList<>();
			for (Sect x : page(l, page, 15))
				o.add(sect(x));
			return json(o);
		}
		case "get/getMpInfo.php": {
			if (s == null)
				return "[]";
			Map<String, Object> o = sect(s);
			o.put("jhs", msgList(x -> x.mid.equals(s.id), me, 0, num(p("num"), 3), 0));
			return json(List.of(o));
		}
		case "get/getMpMember.php": {
			if (s == null)
				return "[]";
			if (me != null && me.id.equals(s.uid))
				me.apply = 0;
			List<User> l = new ArrayList<>();
			for (String id : s.members)
				l.add(users.get(id));
			l.sort(Comparator.comparing((User u) -> num(u.mpl, 0)).reversed());
			List<Object> o = new ArrayList<>();
			for (User u : page(l, page, 15))
				o.add(user(u, null));
			return json(o);
		}
		case "upload/uploadMpInfo.php": {
			if (me == null)
				return "fail";
			Sect x = new Sect();
			x.id = next();
			x.uid = me.id;
			x.name = or(p("name"), "");
			x.con = or(p("discrib"), "");
			x.tag = or(p("mptag"), "");
			x.groupid = or(p("groupID"), "");
			x.mip = or(p("headimg"), or(p("headtag"), "0"));
			sects.put(x.id, x);
			join(me, x, "4", "掌门");
			return "success|" + x.id;
		}
		case "upload/addApply.php":
			if (me == null || s == null)
				return "fail";
			if (s.applicants.add(me.id))
				users.get(s.uid).apply++;
			return "success";
		case "upload/addOrRemoveFromMP.php":
			// mid=0: leave the own sect; another mid: join that sect
			if (me == null)
				return "fail";
			join(me, s, "0", "菜鸟");
			return "success";
		case "web/share/shareJHDetail.php":
			return m == null ? null : "<html><meta charset=\"utf-8\"><h3>" + html(m.title) + "</h3><p>" + html(m.con)
					+ "</p></html>";
		}
		return null;
	}

	/**
	 * Moves u out of its sect, and into s (when not null) with the given level and title; u's IM user
	 * ("ttcgp" + id, as the app signs in) leaves and joins the sects' IM groups with it.
	 */
	static void join(User u, Sect s, String mpl, String mlname) {
		if (sects.containsKey(u.mid)) {
			sects.get(u.mid).members.remove(u.id);
			IMMyselfGroup.setMember(sects.get(u.mid).groupid, "ttcgp" + u.id, false);
		}
		u.mid = "0";
		u.mpl = "0";
		u.mlname = "菜鸟";
		if (s == null)
			return;
		s.members.add(u.id);
		s.applicants.remove(u.id);
		IMMyselfGroup.setMember(s.groupid, "ttcgp" + u.id, true);
		u.mid = s.id;
		u.mpl = mpl;
		u.mlname = mlname;
	}

	/** A post is shown to all unless it is for its sect only (authorise 1). */
	static boolean visible(Msg x, User v) {
		return x.auth != 1 || v != null && (v.id.equals(x.uid) || !x.mid.equals("0") && x.mid.equals(v.mid));
	}

	static List<Object> msgList(Predicate<Msg> f, User v, int page, int n, int cut) {
		List<Msg> l = new ArrayList<>();
		for (Msg x : msgs.values())
			if (f.test(x) && visible(x, v))
				l.add(0, x);
		List<Object> o = new ArrayList<>();
		for (Msg x : page(l, page, n))
			o.add(msg(x, cut));
		return o;
	}

	static <T> List<T> page(List<T> l, int page, int n) {
		int from = Math.min(l.size(), page * n);
		return l.subList(from, Math.min(l.size(), from + n));
	}

	/** A post, its content cut to cut characters when cut > 0, with its author's current fields. */
	static Map<String, Object> msg(Msg x, int cut) {
		User a = users.get(x.uid);
		String con = x.con;
		if (cut > 0 && con.codePointCount(0, con.length()) > cut)
			con = con.substring(0, con.offsetByCodePoints(0, cut));
		return obj("id", x.id, "uid", x.uid, "title", x.title, "con", con, "time", x.time, "type", x.type,
				"authorise", x.auth, "price", x.price, "code", x.code, "increase", increase(x), "up", x.ups.size(),
				"down", x.downs.size(), "read", x.read, "reply", x.replies.size(), "rqz", x.read, "mid", x.mid,
				"mname", x.mname, "name", a.name, "level", "0", "ulname", "菜鸟", "mlname", a.mlname, "hip", a.hip);
	}

	/** Gain in percent of a stock pick against the table's price; "0" when unknown. */
	static String increase(Msg x) {
		String[] st = x.type == 1 && x.code.length() == 7
				? StandInServer.stock(x.code.startsWith("0") ? "SH" : "SZ", x.code.substring(1)) : null;
		double rec = st == null ? 0 : Double.parseDouble(x.price);
		return rec == 0 ? "0" : String.format(Locale.ROOT, "%.2f", Double.parseDouble(st[4]) / rec * 100 - 100);
	}

	static Map<String, Object> user(User u, User v) {
		Map<String, Object> o = obj("id", u.id, "name", u.name, "discrib", u.discrib, "money", "0", "level", "0",
				"lname", "菜鸟", "mlname", u.mlname, "mpl", u.mpl, "hip", u.hip, "mid", u.mid);
		Sect s = sects.get(u.mid);
		if (s != null)
			o.putAll(obj("mname", s.name, "mhip", s.mip));
		if (v != null) {
			boolean friend = v.friends.contains(u.id), follow = v.follows.contains(u.id);
			o.putAll(obj("relationtype", friend ? "2" : follow ? "1" : "0", "role", friend && follow ? "1" : "0"));
		}
		return o;
	}

	/** The signed-in user, as login and register answer. */
	static Map<String, Object> mine(User u) {
		Map<String, Object> o = user(u, null);
		o.put("md5pass", u.md5);
		o.putAll(counters(u));
		return o;
	}

	static Map<String, Object> counters(User u) {
		return obj("jh", obj("count", u.jh), "gyq", obj("count", u.gyq), "apply", obj("count", u.apply), "wxpay", "0");
	}

	static int hyd(Sect s) {
		int n = s.members.size();
		for (Msg x : msgs.values())
			if (x.mid.equals(s.id))
				n++;
		return n;
	}

	static Map<String, Object> sect(Sect s) {
		User o = users.get(s.uid);
		return obj("id", s.id, "name", s.name, "mip", s.mip, "con", s.con, "discription", s.con, "hyd", hyd(s),
				"tag", s.tag, "fans", s.applicants.size(), "mpgroupid", s.groupid, "uid", s.uid, "uname", o.name,
				"hip", o.hip, "members", s.members.size());
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> o = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** JSON of maps, lists and scalars; every scalar is written as a string. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof List) {
			for (Object e : (List<?>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		for (char c : String.valueOf(o).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + sb + "\"";
	}
}
