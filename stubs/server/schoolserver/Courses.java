/*
 * Part of the local replacement of the school's servers: online courses, series, teachers and
 * knowledge maps from stubs/data/courses.json. What each user bought or collected stays in
 * memory; nothing is bought unless a test records a purchase (recordPurchase).
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Courses {
	static final String HOST = "course.example/client/";

	private final SchoolServer server;
	private final Map<Long, Set<Integer>> bought = new ConcurrentHashMap<Long, Set<Integer>>();
	/** What each user collected, as "0:courseId" or "1:seriesId", in the order collected. */
	final Map<Long, List<String>> collected = new ConcurrentHashMap<Long, List<String>>();

	static Courses register(SchoolServer server) {
		Courses c = new Courses(server);
		server.route(HOST + "course/recommend.do", c::gradeCourses);
		server.route(HOST + "course/ofteacher.do", req -> c.page(req, rows(c.filter("teacherId", req.param("teacherId")))));
		server.route(HOST + "course/bought.do", c::boughtCourses);
		server.route(HOST + "course/favlist.do", c::collectedCourses);
		server.route(HOST + "series/courses.do", c::seriesCourses);
		server.route(HOST + "series/recommend.do", c::gradeSeries);
		server.route(HOST + "teacher/list.do", c::teachers);
		server.route(HOST + "model/courses.do", c::modelCourses);
		server.route(HOST + "course/isfave.do", req -> new JSONObject().put("_rc", "success")
				.put("added", c.collected.getOrDefault(c.caller(req), List.of()).contains(req.param("type") + ":" + req.param("id"))));
		server.route(HOST + "course/addfave.do", c::collect);
		server.route(HOST + "course/catalog.do", c::catalog);
		server.route(HOST + "course/introduce.do", c::courseIntroduction);
		server.route(HOST + "course/comments.do", req -> c.comments(req, "course:" + req.param("courseId")));
		server.route(HOST + "course/addcomment.do", c::addComment);
		server.route(HOST + "series/info.do", c::seriesIntroduction);
		server.route(HOST + "series/comments.do", req -> c.comments(req, "series:" + req.param("seriesId")));
		server.route(HOST + "teacher/info.do", c::teacherIntroduction);
		server.route(HOST + "teacher/comments.do", req -> c.comments(req, "teacher:" + req.param("teacherId")));
		server.route(HOST + "video/info.do", c::videoInfo);
		server.route("log.example/click/videoplayerlog.do", req -> {
			Map<String, String> log = new java.util.HashMap<String, String>(req.params);
			log.put("webId", String.valueOf(c.caller(req)));
			c.playLogs.add(log);
			return new JSONObject().put("_rc", "success");
		});
		server.route("pic.school-media.example/upload/*", req -> {
			byte[] picture = server.data.file("pic/" + req.path.substring(req.path.lastIndexOf('/') + 1));
			return picture != null ? picture : server.data.file("pic/cover.png");
		});
		return c;
	}

	/** The play-log calls received, each as its query parameters. */
	public final List<Map<String, String>> playLogs = new java.util.concurrent.CopyOnWriteArrayList<Map<String, String>>();

	/** The comments users published, on "course:id" and the like. */
	private final List<JSONObject> published = java.util.Collections.synchronizedList(new ArrayList<JSONObject>());
	private final java.util.concurrent.atomic.AtomicInteger commentIds = new java.util.concurrent.atomic.AtomicInteger(1000);

	private Courses(SchoolServer server) {
		this.server = server;
	}

	JSONObject data() {
		return server.data.json("courses");
	}

	/** Records that the user with this webId bought the course (as a test's own call). */
	public void recordPurchase(long webId, int courseId) {
		bought.computeIfAbsent(webId, k -> ConcurrentHashMap.newKeySet()).add(courseId);
	}

	public boolean hasBought(long webId, int courseId) {
		return bought.getOrDefault(webId, Set.of()).contains(courseId);
	}

	/** The webId of the logged-in caller, or 0. */
	long caller(Request req) throws Exception {
		JSONObject identity = server.login.caller(req);
		return identity == null ? 0 : identity.getLong("webId");
	}

	JSONObject course(int id) throws Exception {
		return Data.find(data().getJSONArray("courses"), "courseId", id);
	}

	/** The courses whose key has the value. */
	List<JSONObject> filter(String key, Object value) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("courses");
		for (int i = 0; i < all.length(); i++) {
			if (String.valueOf(value).equals(all.getJSONObject(i).optString(key))) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	/** A course as a list row. */
	static JSONObject row(JSONObject course) throws Exception {
		return new JSONObject().put("courseId", course.getInt("courseId")).put("name", course.getString("name"))
				.put("free", course.getInt("free")).put("curPrice", course.getDouble("curPrice"))
				.put("briefImage", "http://pic.school-media.example/upload/course/" + course.getInt("courseId") + ".png")
				.put("sign", 0).put("objectType", 0);
	}

	/** The courses as list rows. */
	static List<JSONObject> rows(List<JSONObject> courses) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject course : courses) {
			rows.add(row(course));
		}
		return rows;
	}

	/** One page (from 1) of the rows, with the number of pages. */
	JSONObject page(Request req, List<JSONObject> items) throws Exception {
		int size = data().getInt("pageSize");
		return new JSONObject().put("_rc", "success")
				.put("container", Data.container(items.size(), size, new JSONArray(Data.page(items, req, size))));
	}

	private Object gradeCourses(Request req) throws Exception {
		List<JSONObject> list = filter("grade", req.param("gradeId"));
		if ("0".equals(req.param("listType"))) {
			list.removeIf(c -> !c.optBoolean("recommend"));
		}
		Comparator<JSONObject> order;
		switch (String.valueOf(req.param("sortType"))) {
		case "2": order = Comparator.comparing((JSONObject c) -> c.optString("updateDate")).reversed(); break;
		case "3": order = Comparator.comparingDouble((JSONObject c) -> c.optDouble("curPrice")); break;
		case "4": order = Comparator.comparingInt((JSONObject c) -> -c.optInt("studyNum")); break;
		case "5": order = Comparator.comparingInt((JSONObject c) -> -c.optInt("commentNum")); break;
		default: order = Comparator.comparingInt((JSONObject c) -> c.optInt("courseId"));
		}
		list.sort(order);
		return page(req, rows(list));
	}

	private Object boughtCourses(Request req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int id : bought.getOrDefault(caller(req), Set.of())) {
			JSONObject course = course(id);
			list.add(row(course).put("expireDate", new JSONObject().put("time",
					System.currentTimeMillis() + course.getInt("validDays") * 86400000L)).put("achieveNum", 0).put("totalNum", 1));
		}
		return page(req, list);
	}

	private Object collectedCourses(Request req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String key : collected.getOrDefault(caller(req), List.of())) {
			int id = Integer.parseInt(key.substring(2));
			if (key.startsWith("0:")) {
				list.add(row(course(id)));
			} else {
				JSONObject series = Data.find(data().getJSONArray("series"), "seriesId", id);
				list.add(new JSONObject().put("courseId", id).put("name", series.getString("name")).put("free", 0)
						.put("curPrice", series.getDouble("promotePrice")).put("objectType", 1)
						.put("briefImage", "http://pic.school-media.example/upload/series/" + id + ".png"));
			}
		}
		return page(req, list);
	}

	private Object seriesCourses(Request req) throws Exception {
		JSONObject series = Data.find(data().getJSONArray("series"), "seriesId", req.param("seriesId"));
		JSONArray rows = new JSONArray();
		for (int i = 0; series != null && i < series.getJSONArray("courseIds").length(); i++) {
			rows.put(row(course(series.getJSONArray("courseIds").getInt(i))));
		}
		return new JSONObject().put("_rc", "success").put("courseList", rows);
	}

	private Object gradeSeries(Request req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("series");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("grade").equals(req.param("gradeId"))) {
				list.add(new JSONObject().put("seriesId", all.getJSONObject(i).getInt("seriesId"))
						.put("name", all.getJSONObject(i).getString("name"))
						.put("briefImage", "http://pic.school-media.example/upload/series/" + all.getJSONObject(i).getInt("seriesId") + ".png"));
			}
		}
		return page(req, list);
	}

	private Object teachers(Request req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("teachers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject t = all.getJSONObject(i);
			list.add(new JSONObject().put("teacherId", t.getInt("teacherId")).put("name", t.getString("name"))
					.put("description", t.getString("description"))
					.put("briefImage", "http://pic.school-media.example/upload/teacher/" + t.getInt("teacherId") + ".png"));
		}
		return page(req, list);
	}

	private Object modelCourses(Request req) throws Exception {
		JSONObject model = Data.find(data().getJSONArray("models"), "id", req.param("modelId"));
		JSONObject answer = new JSONObject().put("_rc", "success");
		for (String[] part : new String[][] {{"free", "modelFreeCourseList"}, {"paid", "modelNotFreeCourseList"}}) {
			JSONArray rows = new JSONArray();
			for (int i = 0; model != null && i < model.getJSONArray(part[0]).length(); i++) {
				JSONObject course = course(model.getJSONArray(part[0]).getInt(i));
				rows.put(new JSONObject().put("courseId", course.getInt("courseId")).put("courseName", course.getString("name")));
			}
			answer.put(part[1], rows);
		}
		return answer;
	}

	private Object collect(Request req) throws Exception {
		List<String> mine = collected.computeIfAbsent(caller(req), k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
		String key = req.param("objectType") + ":" + req.param("courseId");
		if (mine.contains(key)) {
			return new JSONObject().put("_rc", "success").put("saveFlag", 2);
		}
		mine.add(key);
		return new JSONObject().put("_rc", "success").put("saveFlag", 1);
	}

	private Object catalog(Request req) throws Exception {
		JSONObject course = course(Integer.parseInt(req.param("courseId")));
		JSONArray chapters = course.optJSONArray("chapters");
		JSONArray rows = new JSONArray();
		for (int i = 0; chapters != null && i < chapters.length(); i++) {
			JSONObject ch = chapters.getJSONObject(i);
			JSONArray videos = new JSONArray();
			for (int j = 0; j < ch.getJSONArray("videos").length(); j++) {
				JSONObject v = ch.getJSONArray("videos").getJSONObject(j);
				videos.put(new JSONObject().put("chapterId", ch.getInt("chapterId")).put("status", "1")
						.put("videoId", v.getInt("videoId")).put("videoName", v.getString("name")));
			}
			JSONObject row = new JSONObject().put("chapterId", ch.getInt("chapterId")).put("sequence", i + 1)
					.put("chapterName", ch.getString("name")).put("paperId", ch.has("paperId") ? ch.get("paperId") : JSONObject.NULL)
					.put("paperTitle", ch.has("paperTitle") ? ch.get("paperTitle") : JSONObject.NULL).put("lecture", "")
					.put("free", ch.getInt("free")).put("videoList", videos);
			if (ch.has("homeworkChapterId")) {
				row.put("homeworkCourseId", course.getInt("courseId")).put("homeworkChapterId", ch.getInt("homeworkChapterId"));
			}
			rows.put(row);
		}
		return new JSONObject().put("_rc", "success")
				.put("haveFlag", hasBought(caller(req), course.getInt("courseId")) ? "2" : "1").put("chapterList", rows);
	}

	private JSONArray teacherNames(int teacherId) throws Exception {
		return new JSONArray().put(new JSONObject().put("teacherName",
				Data.find(data().getJSONArray("teachers"), "teacherId", teacherId).getString("name")));
	}

	private Object courseIntroduction(Request req) throws Exception {
		JSONObject course = course(Integer.parseInt(req.param("courseId")));
		JSONObject map = new JSONObject().put("name", course.getString("name"))
				.put("chapterNum", course.has("chapters") ? course.getJSONArray("chapters").length() : 0)
				.put("teacherList", teacherNames(course.getInt("teacherId"))).put("allSeeNum", course.getInt("studyNum"))
				.put("curPrice", course.getDouble("curPrice")).put("validDays", course.getInt("validDays"))
				.put("description", course.getString("description"));
		return new JSONObject().put("_rc", "success").put("courseMap", map);
	}

	private Object seriesIntroduction(Request req) throws Exception {
		JSONObject series = Data.find(data().getJSONArray("series"), "seriesId", req.param("seriesId"));
		JSONObject map = new JSONObject().put("seriesName", series.getString("name"))
				.put("courseNum", series.getJSONArray("courseIds").length())
				.put("teacherList", teacherNames(course(series.getJSONArray("courseIds").getInt(0)).getInt("teacherId")))
				.put("curPrice", series.getDouble("curPrice")).put("promotePrice", series.getDouble("promotePrice"))
				.put("description", series.getString("description"));
		return new JSONObject().put("_rc", "success").put("seriesMap", map);
	}

	private Object teacherIntroduction(Request req) throws Exception {
		JSONObject t = Data.find(data().getJSONArray("teachers"), "teacherId", req.param("teacherId"));
		return new JSONObject().put("_rc", "success").put("teacherMap", new JSONObject().put("name", t.getString("name"))
				.put("grade", t.getString("grade")).put("subjectName", t.getString("subjectName"))
				.put("appScore", t.getInt("appScore")).put("studentNum", t.getInt("studentNum"))
				.put("description", t.getString("description")));
	}

	private static JSONObject comment(int rid, JSONObject c) throws Exception {
		return new JSONObject().put("rid", rid).put("uid", c.getInt("uid")).put("nickName", c.getString("nickName"))
				.put("headImage", "http://pic.school-media.example/upload/head/" + c.getInt("uid") + "_s.jpg")
				.put("content", c.getString("content")).put("createDate", new JSONObject().put("time",
						new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(c.getString("time")).getTime()));
	}

	JSONObject comments(Request req, String on) throws Exception {
		return commentPage(req, on, data().getJSONArray("comments"), published, data().getInt("pageSize"));
	}

	/** A page of the comments on something (given ones and published ones), newest first, with the first reply to each. */
	static JSONObject commentPage(Request req, String on, JSONArray given, List<JSONObject> published, int size) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		synchronized (published) {
			for (int i = published.size() - 1; i >= 0; i--) {
				if (published.get(i).getString("on").equals(on)) {
					list.add(published.get(i));
				}
			}
		}
		for (int i = given.length() - 1; i >= 0; i--) {
			if (given.getJSONObject(i).getString("on").equals(on)) {
				list.add(given.getJSONObject(i));
			}
		}
		JSONArray rows = new JSONArray();
		JSONArray replies = new JSONArray();
		for (JSONObject c : Data.page(list, req, size)) {
			rows.put(comment(c.getInt("rid"), c));
			if (c.has("reply")) {
				replies.put(comment(c.getInt("rid"), c.getJSONObject("reply")));
			}
		}
		return new JSONObject().put("_rc", "success").put("formalReplyList", replies)
				.put("container", Data.container(list.size(), size, rows));
	}

	private Object addComment(Request req) throws Exception {
		JSONObject identity = server.login.caller(req);
		String content = req.param("content");
		if (identity == null || content == null || content.trim().isEmpty()) {
			return new JSONObject().put("_rc", "input").put("_error", new JSONArray().put(new JSONObject().put("content", "评论内容不能为空")));
		}
		published.add(new JSONObject().put("on", "course:" + req.param("courseId")).put("rid", commentIds.incrementAndGet())
				.put("uid", identity.getInt("uid")).put("nickName", identity.getString("personname")).put("content", content)
				.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())));
		return new JSONObject().put("_rc", "success");
	}

	/**
	 * A course's video to play, chosen by its id, or the first of a chapter, or the first of the
	 * course; with the videos before and after it in the course. As the catalog shows it, a video
	 * is open when its chapter is free, when the caller bought the course, or when it is the first
	 * of its chapter; a locked one gets no address.
	 */
	private Object videoInfo(Request req) throws Exception {
		JSONObject course = course(Integer.parseInt(req.param("courseId")));
		List<JSONObject[]> videos = new ArrayList<JSONObject[]>();
		JSONArray chapters = course.optJSONArray("chapters");
		for (int i = 0; chapters != null && i < chapters.length(); i++) {
			JSONArray list = chapters.getJSONObject(i).getJSONArray("videos");
			for (int j = 0; j < list.length(); j++) {
				videos.add(new JSONObject[] {chapters.getJSONObject(i), list.getJSONObject(j)});
			}
		}
		for (int i = 0; i < videos.size(); i++) {
			JSONObject[] v = videos.get(i);
			boolean chosen = req.param("videoId") != null && !req.param("videoId").isEmpty() && !"null".equals(req.param("videoId"))
					? v[1].getString("videoId").equals(req.param("videoId"))
					: req.param("chapterId") == null || req.param("chapterId").isEmpty() || "null".equals(req.param("chapterId"))
							|| v[0].getString("chapterId").equals(req.param("chapterId"));
			if (chosen) {
				boolean open = v[0].getInt("free") == 1 || hasBought(caller(req), course.getInt("courseId"))
						|| v[0].getJSONArray("videos").getJSONObject(0).getInt("videoId") == v[1].getInt("videoId");
				JSONObject answer = new JSONObject().put("_rc", "success").put("videoId", v[1].getInt("videoId"))
						.put("name", v[1].getString("name"))
						.put("url", open ? "http://video.example/course/" + v[1].getInt("videoId") + ".mp4" : "");
				if (i > 0) {
					answer.put("preVideoId", videos.get(i - 1)[1].getInt("videoId"));
				}
				if (i < videos.size() - 1) {
					answer.put("nextVideoId", videos.get(i + 1)[1].getInt("videoId"));
				}
				return answer;
			}
		}
		return new JSONObject().put("_rc", "success").put("videoId", 0).put("name", course.getString("name")).put("url", "");
	}
}
