/*
 * Part of the local replacement of the school's servers: search (hot words counted from the
 * searches received, courses, series and papers by keyword), a user's study (time spent on tests,
 * courses being studied), the knowledge map, what others study, and a user's grade and textbook
 * version. Searches and settings stay in memory.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Study {
	private final SchoolServer server;
	/** How often each keyword was searched. */
	private final Map<String, Integer> searches = new ConcurrentHashMap<String, Integer>();

	static Study register(SchoolServer server) {
		Study s = new Study(server);
		server.route(Courses.HOST + "search/hotwords.do", s::hotWords);
		server.route(Courses.HOST + "search/video.do", s::searchVideo);
		server.route(Papers.HOST + "search/paper.do", s::searchPaper);
		server.route("portal.beta.example/jxlx/android/ese/studyinfo.action", s::studyInfo);
		server.route("portal.beta.example/jxlx/android/ese/studycurrent.action", s::studyCurrent);
		server.route(Courses.HOST + "model/list.do", s::knowledgeMap);
		server.route(Courses.HOST + "others/videoin.do", s::othersVideo);
		server.route(Courses.HOST + "others/videoout.do", s::othersVideo);
		server.route(Papers.HOST + "others/etestin.do", s::othersEtest);
		server.route(Papers.HOST + "others/etestout.do", s::othersEtest);
		server.route(Courses.HOST + "user/savegrade.do", req -> s.save(req, "gradeId", req.param("newGrade")));
		server.route(Courses.HOST + "user/saveversion.do", req -> s.save(req, "bookVersion", req.param("bookVersion")));
		return s;
	}

	private Study(SchoolServer server) {
		this.server = server;
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("_rc", "success");
	}

	private Object save(Request req, String key, String value) throws Exception {
		JSONObject identity = server.login.caller(req);
		if (identity == null || value == null) {
			return new JSONObject().put("_rc", "nologin");
		}
		server.login.settings.computeIfAbsent(identity.getLong("webId"), k -> new ConcurrentHashMap<String, Integer>())
				.put(key, Integer.parseInt(value));
		return success();
	}

	private Object hotWords(Request req) throws Exception {
		Map<String, Integer> counted = new LinkedHashMap<String, Integer>();
		searches.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
				.forEach(e -> counted.put(e.getKey(), e.getValue()));
		JSONArray given = server.data.json("courses").getJSONArray("hotWords");
		for (int i = 0; i < given.length(); i++) {
			counted.putIfAbsent(given.getString(i), 0);
		}
		JSONArray list = new JSONArray();
		for (String word : counted.keySet()) {
			if (list.length() < req.intParam("limitNum", 6)) {
				list.put(new JSONObject().put("name", word));
			}
		}
		return success().put("hotWordList", list);
	}

	private Object searchVideo(Request req) throws Exception {
		String keyword = req.param("keyWord");
		List<JSONObject> found = new ArrayList<JSONObject>();
		if ("1".equals(req.param("type"))) {
			JSONArray all = server.courses.data().getJSONArray("series");
			for (int i = 0; i < all.length(); i++) {
				JSONObject series = all.getJSONObject(i);
				if (series.getString("name").contains(keyword)) {
					found.add(new JSONObject().put("courseId", series.getInt("seriesId")).put("name", series.getString("name"))
							.put("briefImage", "http://pic.school-media.example/upload/series/" + series.getInt("seriesId") + ".png"));
				}
			}
		} else {
			if (req.intParam("page", 1) == 1) {
				searches.merge(keyword, 1, Integer::sum);
			}
			JSONArray all = server.courses.data().getJSONArray("courses");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("name").contains(keyword)) {
					found.add(Courses.row(all.getJSONObject(i)));
				}
			}
		}
		return server.courses.page(req, found);
	}

	private Object searchPaper(Request req) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = server.papers.data().getJSONArray("papers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject paper = all.getJSONObject(i);
			if (paper.getString("title").contains(req.param("psm.keyWord"))) {
				Papers.Record record = server.papers.record(server.courses.caller(req), paper.getInt("pid"));
				found.add(new JSONObject().put("pid", paper.getInt("pid")).put("title", paper.getString("title"))
						.put("rstatus", record == null ? Papers.UNSTART : record.status));
			}
		}
		return server.courses.page(req, found);
	}

	/** Minutes the caller spent on tests, from the time each paper had left. */
	private Object studyInfo(Request req) throws Exception {
		long webId = server.courses.caller(req);
		int seconds = 0;
		JSONArray all = server.papers.data().getJSONArray("papers");
		for (int i = 0; i < all.length(); i++) {
			Papers.Record record = server.papers.record(webId, all.getJSONObject(i).getInt("pid"));
			if (record != null) {
				seconds += all.getJSONObject(i).getInt("ptimes") * 60 - record.remainTime;
			}
		}
		return success().put("studyInfo", new JSONObject().put("thisweektime", seconds / 60).put("totallearntime", seconds / 60));
	}

	/** The courses the caller began playing, with how many of their videos they played. */
	private Object studyCurrent(Request req) throws Exception {
		long webId = server.courses.caller(req);
		Map<String, List<Map<String, String>>> byCourse = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, String> log : server.courses.playLogs) {
			if (String.valueOf(webId).equals(log.get("webId"))) {
				byCourse.computeIfAbsent(log.get("cid"), k -> new ArrayList<Map<String, String>>()).add(log);
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, List<Map<String, String>>> entry : byCourse.entrySet()) {
			JSONObject course = server.courses.course(Integer.parseInt(entry.getKey()));
			int total = 0;
			String chapterId = "";
			JSONArray chapters = course.optJSONArray("chapters");
			java.util.Set<String> played = new java.util.HashSet<String>();
			for (Map<String, String> log : entry.getValue()) {
				played.add(log.get("vid"));
			}
			for (int i = 0; chapters != null && i < chapters.length(); i++) {
				JSONArray videos = chapters.getJSONObject(i).getJSONArray("videos");
				for (int j = 0; j < videos.length(); j++) {
					total++;
					if (videos.getJSONObject(j).getString("videoId").equals(entry.getValue().get(entry.getValue().size() - 1).get("vid"))) {
						chapterId = chapters.getJSONObject(i).getString("chapterId");
					}
				}
			}
			list.put(new JSONObject().put("objectName", course.getString("name")).put("studyProgress", played.size() + "/" + total)
					.put("courseId", course.getInt("courseId")).put("objectId", chapterId));
		}
		return success().put("teacherRecommedCourseList", list);
	}

	private Object knowledgeMap(Request req) throws Exception {
		JSONArray models = server.courses.data().getJSONArray("models");
		JSONArray list = new JSONArray();
		for (int i = 0; i < models.length(); i++) {
			list.put(new JSONObject().put("name", models.getJSONObject(i).getString("name"))
					.put("type", models.getJSONObject(i).getInt("type")).put("id", models.getJSONObject(i).getInt("id")));
		}
		return success().put("homeModelList", list);
	}

	/** The five courses studied most. */
	private Object othersVideo(Request req) throws Exception {
		List<JSONObject> courses = new ArrayList<JSONObject>();
		JSONArray all = server.courses.data().getJSONArray("courses");
		for (int i = 0; i < all.length(); i++) {
			courses.add(all.getJSONObject(i));
		}
		courses.sort(Comparator.comparingInt((JSONObject c) -> -c.optInt("studyNum")));
		JSONArray list = new JSONArray();
		for (JSONObject c : courses.subList(0, Math.min(5, courses.size()))) {
			list.put(new JSONObject().put("courseid", c.getInt("courseId")).put("coursename", c.getString("name"))
					.put("briefimage", c.getString("updateDate").replace("-", "") + "_c" + c.getInt("courseId") + ".png"));
		}
		return success().put("courseList", list);
	}

	/** The five papers done most. */
	private Object othersEtest(Request req) throws Exception {
		List<JSONObject> papers = new ArrayList<JSONObject>();
		JSONArray all = server.papers.data().getJSONArray("papers");
		for (int i = 0; i < all.length(); i++) {
			papers.add(all.getJSONObject(i));
		}
		papers.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("doneNum")));
		JSONArray list = new JSONArray();
		for (JSONObject p : papers.subList(0, Math.min(5, papers.size()))) {
			list.put(new JSONObject().put("pid", p.getInt("pid")).put("etestname", p.getString("title")));
		}
		return success().put("etestList", list);
	}
}
