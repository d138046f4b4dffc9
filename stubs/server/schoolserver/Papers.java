/*
 * Part of the local replacement of the school's servers: online tests (papers) from
 * stubs/data/papers.json, and each user's record of each paper (answers, self scores, remaining
 * time, state), kept in memory. Objective answers are scored from the keys on submitting.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Papers {
	static final String HOST = "etest.example/ajax/";
	static final int UNDONE = 1, UNSTART = 2, DONE = 3, DONE_OBJECTIVE = 4;

	/** One user's record of one paper. */
	public static class Record {
		public int status = UNDONE;
		public int remainTime;
		public final Map<String, String> answers = new ConcurrentHashMap<String, String>();
		public final Map<String, Integer> selfScores = new ConcurrentHashMap<String, Integer>();
	}

	private final SchoolServer server;
	private final Map<String, Record> records = new ConcurrentHashMap<String, Record>();
	private final List<JSONObject> published = new CopyOnWriteArrayList<JSONObject>();
	private final AtomicInteger commentIds = new AtomicInteger(2000);

	static Papers register(SchoolServer server) {
		Papers p = new Papers(server);
		server.route(HOST + "paper/gradelist.do", p::gradePapers);
		server.route(HOST + "paper/recommend.do", p::recommendedPapers);
		server.route(HOST + "paper/mine.do", p::myPapers);
		server.route(HOST + "paper/info.do", p::info);
		server.route(HOST + "paper/addrecord.do", req -> {
			p.records.put(p.key(req, req.param("pid")), p.newRecord(p.paper(req.param("pid"))));
			return new JSONObject().put("_rc", "success").put("resultFlag", true);
		});
		server.route(HOST + "paper/comments.do", p::comments);
		server.route(HOST + "paper/addcomment.do", p::addComment);
		server.route(HOST + "paper/questions.do", p::questions);
		server.route(HOST + "paper/update.do", req -> p.save(req, false));
		server.route(HOST + "paperrecordremaintime.do", p::remainTime);
		server.route(HOST + "paper/submit.do", req -> p.submit(req, false));
		server.route(HOST + "paper/subjectives.do", p::questions);
		server.route(HOST + "paper/evaluate.do", req -> p.save(req, true));
		server.route(HOST + "paper/evaluatesubmit.do", req -> p.submit(req, true));
		server.route(HOST + "paper/report.do", p::report);
		return p;
	}

	private Papers(SchoolServer server) {
		this.server = server;
	}

	JSONObject data() {
		return server.data.json("papers");
	}

	JSONObject paper(String pid) throws Exception {
		return Data.find(data().getJSONArray("papers"), "pid", pid);
	}

	String key(Request req, String pid) throws Exception {
		return server.courses.caller(req) + ":" + pid;
	}

	/** Forgets every user's records (a test's own call, so that each test begins afresh). */
	public void clearRecords() {
		records.clear();
	}

	/** The caller's record of the paper, or null when they never began it. */
	public Record record(long webId, int pid) {
		return records.get(webId + ":" + pid);
	}

	private Record newRecord(JSONObject paper) throws Exception {
		Record record = new Record();
		record.remainTime = paper.getInt("ptimes") * 60;
		return record;
	}

	static boolean objective(JSONObject q) throws Exception {
		return "1".equals(q.getString("qtype")) || "3".equals(q.getString("qtype"));
	}

	static boolean hasSubjective(JSONObject paper) throws Exception {
		JSONArray qs = paper.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) {
			if (!objective(qs.getJSONObject(i))) {
				return true;
			}
		}
		return false;
	}

	/** The score a question got in the record: its key's score, or the self score. */
	static int score(JSONObject q, String seq, Record record) throws Exception {
		if (objective(q)) {
			return q.getString("key").equals(record.answers.get(seq)) ? q.getInt("qscore") : 0;
		}
		return record.selfScores.getOrDefault(seq, 0);
	}

	static int total(JSONObject paper) throws Exception {
		int total = 0;
		for (int i = 0; i < paper.getJSONArray("questions").length(); i++) {
			total += paper.getJSONArray("questions").getJSONObject(i).getInt("qscore");
		}
		return total;
	}

	private int status(Request req, JSONObject paper) throws Exception {
		Record record = records.get(key(req, paper.getString("pid")));
		return record == null ? UNSTART : record.status;
	}

	private JSONObject page(Request req, List<JSONObject> items, String statusKey) throws Exception {
		int size = data().getInt("pageSize");
		JSONArray rows = new JSONArray();
		for (JSONObject paper : Data.page(items, req, size)) {
			rows.put(new JSONObject().put("pid", paper.getInt("pid")).put("title", paper.getString("title"))
					.put(statusKey, status(req, paper)));
		}
		return Data.container(items.size(), size, rows);
	}

	private List<JSONObject> ofGrades(String... grades) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("papers");
		for (int i = 0; i < all.length(); i++) {
			if (List.of(grades).contains(all.getJSONObject(i).getString("grade"))) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	private Object gradePapers(Request req) throws Exception {
		String[][] codes = {{"15", "4", "5"}, {"16", "6"}, {"21", "7"}, {"22", "8"}, {"23", "9"}};
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String[] code : codes) {
			if (code[0].equals(req.param("psm.gradeId"))) {
				list = ofGrades(java.util.Arrays.copyOfRange(code, 1, code.length));
			}
		}
		switch (String.valueOf(req.param("psm.sortBy"))) {
		case "0": list.sort(Comparator.comparing((JSONObject p) -> p.optString("updateDate")).reversed()); break;
		case "4": list.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("doneNum"))); break;
		case "5": list.sort(Comparator.comparingInt((JSONObject p) -> -p.optInt("commentNum"))); break;
		default: list.sort(Comparator.comparingInt((JSONObject p) -> p.optInt("pid")));
		}
		return new JSONObject().put("_rc", "success").put("container", page(req, list, "rstatus"));
	}

	private Object recommendedPapers(Request req) throws Exception {
		List<JSONObject> list = ofGrades(req.param("gradeId"));
		list.removeIf(p -> !p.optBoolean("recommend"));
		return new JSONObject().put("_rc", "success").put("container", page(req, list, "status"));
	}

	private Object myPapers(Request req) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = data().getJSONArray("papers");
		for (int i = 0; i < all.length(); i++) {
			int status = status(req, all.getJSONObject(i));
			if (status != UNSTART && (status == UNDONE) == ("1".equals(req.param("recordStatus")))) {
				list.add(all.getJSONObject(i));
			}
		}
		return new JSONObject().put("_rc", "success").put("resultMap", new JSONObject().put("result", page(req, list, "status")));
	}

	private static JSONObject structure(JSONObject paper) throws Exception {
		return new JSONObject().put("qNum", paper.getJSONArray("questions").length()).put("pNum", 1);
	}

	private Object info(Request req) throws Exception {
		JSONObject paper = paper(req.param("pid"));
		Record record = records.get(key(req, req.param("pid")));
		JSONObject info = new JSONObject().put("pid", paper.getInt("pid")).put("title", paper.getString("title"))
				.put("structure", structure(paper)).put("pscore", total(paper));
		return new JSONObject().put("_rc", "success").put("paperPreviewInfo", new JSONObject().put("paper_info", info)
				.put("done_users_num", paper.getInt("doneNum"))
				.put("paper_record", record == null ? JSONObject.NULL : new JSONObject().put("status", record.status)));
	}

	/** The questions with the record: [qid, key, score, answer, score got] for each one answered. */
	private Object questions(Request req) throws Exception {
		JSONObject paper = paper(req.param("pid"));
		Record record = records.get(key(req, req.param("pid")));
		if (record == null) {
			record = newRecord(paper);
			records.put(key(req, req.param("pid")), record);
		}
		JSONArray questions = new JSONArray();
		JSONObject result = new JSONObject();
		JSONArray qs = paper.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) {
			JSONObject q = qs.getJSONObject(i);
			String seq = String.valueOf(i + 1);
			questions.put(new JSONObject().put("qtype", q.getString("qtype")).put("qid", q.getInt("qid")).put("qseq", seq)
					.put("qcontent", q.getString("qcontent")).put("qscore", q.getInt("qscore"))
					.put("qchoice", q.getJSONObject("qchoice")).put("answer", objective(q) ? q.getString("key") : "H"));
			if (record.answers.containsKey(seq)) {
				result.put(seq, new JSONArray().put(q.getInt("qid")).put(objective(q) ? q.getString("key") : "H")
						.put(q.getInt("qscore")).put(record.answers.get(seq)).put(score(q, seq, record)));
			}
		}
		JSONObject info = new JSONObject().put("title", paper.getString("title")).put("ptimes", paper.getString("ptimes"))
				.put("pscore", total(paper)).put("structure", structure(paper));
		return new JSONObject().put("_rc", "success").put("resultMap", new JSONObject().put("paperInfo", info)
				.put("questionList", questions)
				.put("paperRecord", new JSONObject().put("remainTime", String.valueOf(record.remainTime)).put("result", result)));
	}

	private Object save(Request req, boolean selfScore) throws Exception {
		Record record = records.get(key(req, req.param("pid")));
		if (record == null) {
			return new JSONObject().put("_rc", "norecord");
		}
		record.answers.put(req.param("qseq"), req.param("answer"));
		if (selfScore) {
			record.selfScores.put(req.param("qseq"), Integer.parseInt(req.param("selfMarkScore")));
		} else {
			record.remainTime = req.intParam("remainTime", record.remainTime);
		}
		return new JSONObject().put("_rc", "success");
	}

	private Object remainTime(Request req) throws Exception {
		Record record = records.get(key(req, req.param("pid")));
		if (record != null) {
			record.remainTime = req.intParam("remainTime", record.remainTime);
		}
		return new JSONObject().put("_rc", "success");
	}

	private Object submit(Request req, boolean evaluated) throws Exception {
		JSONObject paper = paper(req.param("pid"));
		Record record = records.get(key(req, req.param("pid")));
		if (record == null) {
			return new JSONObject().put("_rc", "norecord");
		}
		record.status = evaluated || !hasSubjective(paper) ? DONE : DONE_OBJECTIVE;
		return new JSONObject().put("_rc", "success");
	}

	private Object report(Request req) throws Exception {
		JSONObject paper = paper(req.param("pid"));
		Record record = records.get(key(req, req.param("pid")));
		JSONArray list = new JSONArray();
		int got = 0;
		JSONArray qs = paper.getJSONArray("questions");
		for (int i = 0; i < qs.length(); i++) {
			JSONObject q = qs.getJSONObject(i);
			String seq = String.valueOf(i + 1);
			int score = score(q, seq, record);
			got += score;
			JSONArray kpoints = new JSONArray();
			for (int j = 0; j < paper.getJSONArray("kpoints").length(); j++) {
				kpoints.put(new JSONObject().put("kname", paper.getJSONArray("kpoints").getString(j)));
			}
			list.put(new JSONObject().put("qid", q.getInt("qid")).put("qseq", seq).put("qscore", q.getInt("qscore"))
					.put("uAnswer", record.answers.getOrDefault(seq, "")).put("uScore", score)
					.put("answer", objective(q) ? q.getString("key") : "H").put("qtype", q.getString("qtype"))
					.put("isRight", score == q.getInt("qscore") ? "1" : "0").put("qchoice", q.getJSONObject("qchoice"))
					.put("qcontent", q.getString("qcontent")).put("kpointList", kpoints));
		}
		JSONObject info = new JSONObject().put("title", paper.getString("title")).put("structure", structure(paper))
				.put("pscore", total(paper));
		return new JSONObject().put("_rc", "success").put("resultMap", new JSONObject().put("paper_info", info)
				.put("paper_question_list", list).put("paper_record", new JSONObject().put("rscore", got)));
	}

	private Object comments(Request req) throws Exception {
		JSONObject paper = paper(req.param("pid"));
		return Courses.commentPage(req, "paper:" + req.param("pid"), data().getJSONArray("comments"), published,
				data().getInt("pageSize")).put("paper", new JSONObject().put("pid", paper.getInt("pid")).put("title", paper.getString("title")));
	}

	private Object addComment(Request req) throws Exception {
		JSONObject identity = server.login.caller(req);
		String content = req.param("paperReply.content");
		if (identity == null || content == null || content.trim().isEmpty()) {
			return new JSONObject().put("_rc", "input");
		}
		published.add(new JSONObject().put("on", "paper:" + req.param("paperReply.pid")).put("rid", commentIds.incrementAndGet())
				.put("uid", identity.getInt("uid")).put("nickName", identity.getString("personname")).put("content", content)
				.put("time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())));
		return new JSONObject().put("_rc", "success").put("paperReply", new JSONObject().put("uid", identity.getInt("uid"))
				.put("nickName", identity.getString("personname")).put("content", content));
	}
}
