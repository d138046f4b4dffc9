/*
 * Part of the local replacement of the school's servers: the question bank (knowledge points and
 * their questions from stubs/data/questions.json), each user's question folders and collected
 * questions (in memory), and the question of the day, which turns through a grade's questions
 * day by day and rests on Saturdays and Sundays.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Questions {
	static final String HOST = "question-server.example/android/question/";

	/** A user's folder: online questions (type 1) or photographed ones (type 5). */
	public static class Folder {
		public int id;
		public int type;
		public String name;
		public final List<Integer> questions = new CopyOnWriteArrayList<Integer>();
	}

	private final SchoolServer server;
	private final Map<Long, List<Folder>> folders = new ConcurrentHashMap<Long, List<Folder>>();
	private final AtomicInteger folderIds = new AtomicInteger(300);

	static Questions register(SchoolServer server) {
		Questions q = new Questions(server);
		server.route(HOST + "rootkpoint.do", q::rootPoints);
		server.route(HOST + "childkpoint.do", q::childPoints);
		server.route(HOST + "bykpoint.do", q::question);
		server.route(HOST + "folders.do", q::folderList);
		server.route(HOST + "addfolder.do", q::addFolder);
		server.route(HOST + "collect.do", q::collect);
		server.route(HOST + "getDailyQuestion.do", q::dailyQuestion);
		return q;
	}

	private Questions(SchoolServer server) {
		this.server = server;
	}

	JSONObject data() {
		return server.data.json("questions");
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("_rc", "success");
	}

	/** The caller's folders. */
	public List<Folder> folders(long webId) {
		return folders.computeIfAbsent(webId, k -> new CopyOnWriteArrayList<Folder>());
	}

	private int collectedCount(long webId) {
		int count = 0;
		for (Folder f : folders(webId)) {
			count += f.questions.size();
		}
		return count;
	}

	private Object rootPoints(Request req) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray all = data().getJSONArray("kpoints");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("pId") == 0) {
				list.put(all.getJSONObject(i));
			}
		}
		return success().put("rootKpoints", list).put("collectionQuestNum", collectedCount(server.courses.caller(req)));
	}

	/** Every point under the asked one, or the caller's folders for -1. */
	private Object childPoints(Request req) throws Exception {
		JSONArray list = new JSONArray();
		int kid = req.intParam("kid", 0);
		if (kid == -1) {
			for (Folder f : folders(server.courses.caller(req))) {
				list.put(new JSONObject().put("id", f.id).put("pId", -1).put("type", f.type)
						.put("name", f.name + "(" + f.questions.size() + ")"));
			}
			return success().put("allChildKpoints", list);
		}
		JSONArray all = data().getJSONArray("kpoints");
		List<Integer> under = new ArrayList<Integer>(List.of(kid));
		for (int round = 0; round < all.length(); round++) {
			for (int i = 0; i < all.length(); i++) {
				JSONObject p = all.getJSONObject(i);
				if (under.contains(p.getInt("pId")) && !under.contains(p.getInt("id"))) {
					under.add(p.getInt("id"));
					list.put(new JSONObject(p.toString()).put("type", 1));
				}
			}
		}
		return success().put("allChildKpoints", list);
	}

	/** The questNum-th question (from 1) of a point (type 1) or of a folder (type 2), of one type or any. */
	private Object question(Request req) throws Exception {
		long webId = server.courses.caller(req);
		int kid = req.intParam("kid", 0);
		List<JSONObject> found = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("questions");
		List<Integer> inFolder = null;
		for (Folder f : folders(webId)) {
			if (f.id == kid) {
				inFolder = f.questions;
			}
		}
		for (int i = 0; i < all.length(); i++) {
			JSONObject q = all.getJSONObject(i);
			boolean inPlace = req.intParam("type", 1) == 2 ? inFolder != null && inFolder.contains(q.getInt("qid")) : q.getInt("kid") == kid;
			if (inPlace && (req.param("qtype") == null || req.param("qtype").equals(q.getString("qtype")))) {
				found.add(q);
			}
		}
		JSONObject data = new JSONObject().put("totalNum", found.size());
		int n = req.intParam("questNum", 1);
		if (n >= 1 && n <= found.size()) {
			JSONObject q = found.get(n - 1);
			int collected = 0;
			for (Folder f : folders(webId)) {
				collected += f.questions.contains(q.getInt("qid")) ? 1 : 0;
			}
			data.put("quest", new JSONObject().put("qid", q.getInt("qid")).put("collectionNum", collected)
					.put("qcontent", q.getString("qcontent")).put("qtype", q.getInt("qtype")).put("answer", q.getString("answer"))
					.put("qsolv", q.getString("qsolv")).put("easy_error", q.getString("easyError")).put("easyError", q.getString("easyError"))
					.put("qchoice", q.getJSONObject("qchoice")));
		}
		return success().put("questDataJsonObject", data);
	}

	private Object folderList(Request req) throws Exception {
		JSONArray list = new JSONArray();
		for (Folder f : folders(server.courses.caller(req))) {
			if (String.valueOf(f.type).equals(req.param("folderType"))) {
				list.put(new JSONObject().put("folderId", f.id).put("folderName", f.name));
			}
		}
		return success().put("collectionJSONArray", list);
	}

	private Object addFolder(Request req) throws Exception {
		String name = req.param("cf.name");
		if (name == null || name.trim().isEmpty()) {
			return new JSONObject().put("_rc", "input");
		}
		Folder folder = new Folder();
		folder.id = folderIds.incrementAndGet();
		folder.type = req.intParam("cf.type", 1);
		folder.name = name.trim();
		folders(server.courses.caller(req)).add(folder);
		return success().put("folderId", folder.id);
	}

	private Object collect(Request req) throws Exception {
		for (Folder f : folders(server.courses.caller(req))) {
			if (String.valueOf(f.id).equals(req.param("folderId"))) {
				f.questions.add(Integer.parseInt(req.param("objId")));
				return success();
			}
		}
		return new JSONObject().put("_rc", "nofolder");
	}

	/** The grade's question of a day: none on weekends, otherwise the next one in turn. */
	private Object dailyQuestion(Request req) throws Exception {
		SimpleDateFormat days = new SimpleDateFormat("yyyy-MM-dd");
		Calendar day = Calendar.getInstance();
		if (req.param("dateBegin") != null) {
			day.setTime(days.parse(req.param("dateBegin")));
		} else if (req.param("currDay") != null) {
			day.setTime(days.parse(req.param("currDay")));
			day.add(Calendar.DAY_OF_MONTH, "1".equals(req.param("queryFlag")) ? -1 : 1);
		}
		JSONArray grade = data().getJSONObject("daily").optJSONArray(req.param("grade"));
		JSONArray list = new JSONArray();
		int weekday = day.get(Calendar.DAY_OF_WEEK);
		if (grade != null && grade.length() > 0 && weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY) {
			long dayNumber = days.parse(days.format(day.getTime())).getTime() / 86400000L;
			list.put(grade.getJSONObject((int) (dayNumber % grade.length())));
		}
		return success().put("dailyQuestList", list);
	}
}
