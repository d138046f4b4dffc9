/*
 * Part of the local replacement of the school's servers: online homework. Teachers assign it to a
 * class of stubs/data/school.json (with a subject, an estimated time, text or a file and an
 * optional feedback deadline); parents of that class list it and report back. All of it stays in
 * memory.
 */
package schoolserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class Homework {
	static final String HOST = "portal.beta.example/jxlx/android/homework/";
	static final String IMAGE_HINT = "您有一条图片作业，请登录家校通客户端查看";
	private static final int PAGE_SIZE = 10;

	/** One homework as the server keeps it, with each student's feedback by student id. */
	public static class Assignment {
		public long id;
		public String teacherId;
		public String unitId;
		public String subjectId;
		public String content;
		public String countTime;
		public boolean feedback;
		public String doneTime = "";
		public String createDate;
		public JSONObject file;
		public final Map<String, JSONObject> feedbacks = new ConcurrentHashMap<String, JSONObject>();
	}

	public final List<Assignment> assigned = Collections.synchronizedList(new ArrayList<Assignment>());
	private final AtomicLong ids = new AtomicLong(5000);
	private final SchoolServer server;

	static Homework register(SchoolServer server) {
		Homework h = new Homework(server);
		server.route(HOST + "units.action", h::units);
		server.route(HOST + "subjects.action", req -> success().put("subjectList", server.messages.school().getJSONArray("subjects")));
		server.route(HOST + "deadline.action", req -> {
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			return success().put("deadlineDate", new SimpleDateFormat("yyyy-M-d").format(tomorrow.getTime()))
					.put("deadlineHour", server.messages.school().getInt("deadlineHour"));
		});
		server.route(HOST + "send.action", h::assign);
		server.route(HOST + "sendfile.action", h::assign);
		server.route(HOST + "list.action", h::list);
		server.route(HOST + "teacherdetail.action", h::teacherDetail);
		server.route(HOST + "parentdetail.action", h::parentDetail);
		server.route(HOST + "feedback.action", h::feedback);
		return h;
	}

	private Homework(SchoolServer server) {
		this.server = server;
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("_rc", "success");
	}

	/** The caller as a parent (see Messages.person), or null when the caller is no parent. */
	private JSONObject parent(String id) throws Exception {
		JSONObject person = id == null ? null : server.messages.person(id);
		return person != null && person.getInt("type") == 2 ? person : null;
	}

	private Object units(Request req) throws Exception {
		JSONArray list = new JSONArray();
		JSONArray classes = server.messages.school().getJSONArray("classes");
		String me = server.messages.callerId(req);
		for (int i = 0; i < classes.length(); i++) {
			JSONObject unit = classes.getJSONObject(i);
			if (Data.find(unit.getJSONArray("teachers"), "tid", me) != null) {
				list.put(new JSONObject().put("id", unit.getString("id")).put("name", unit.getString("gname") + unit.getString("name")));
			}
		}
		return new JSONObject().put("unitList", list);
	}

	private Object assign(Request req) throws Exception {
		String me = server.messages.callerId(req);
		JSONObject unit = Data.find(server.messages.school().getJSONArray("classes"), "id", req.param("homework.unitId"));
		if (me == null || unit == null || Data.find(unit.getJSONArray("teachers"), "tid", me) == null) {
			return new JSONObject().put("_rc", "fail");
		}
		Assignment hw = new Assignment();
		hw.id = ids.incrementAndGet();
		hw.teacherId = me;
		hw.unitId = unit.getString("id");
		hw.subjectId = req.param("homework.subjectId");
		hw.content = req.param("homework.content");
		hw.countTime = req.param("homework.countTime");
		hw.feedback = "1".equals(req.param("homework.isFeedback"));
		if (hw.feedback) {
			Date done = new SimpleDateFormat("yyyy-M-d H").parse(req.param("doneTime") + " " + req.param("send_hour"));
			hw.doneTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(done);
		}
		hw.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		Request.Upload upload = req.files.get("mediaFile");
		if (upload != null) {
			int fileType = req.intParam("fileType", 2);
			long fileId = ids.incrementAndGet();
			String ext = upload.fileName.contains(".") ? upload.fileName.substring(upload.fileName.lastIndexOf('.')) : "";
			server.messages.uploads.put(fileId + ext, upload.bytes);
			hw.file = new JSONObject().put("file_id", fileId).put("file_type", fileType)
					.put("file_path", "http://msg.example/upload/" + fileId + (fileType == 2 ? "_s" : "") + ext)
					.put("file_name", fileId + ext).put("file_time_long", req.param("fileTimeLong"));
			if (fileType == 2) {
				hw.content = hw.content.isEmpty() ? IMAGE_HINT : hw.content + "(" + IMAGE_HINT + ")";
			}
		}
		assigned.add(0, hw);
		return success();
	}

	private Object list(Request req) throws Exception {
		String me = server.messages.callerId(req);
		JSONObject child = parent(me);
		List<Assignment> mine = new ArrayList<Assignment>();
		synchronized (assigned) {
			for (Assignment hw : assigned) {
				if (child == null ? hw.teacherId.equals(me) : hw.unitId.equals(child.getString("unit"))) {
					mine.add(hw);
				}
			}
		}
		JSONArray rows = new JSONArray();
		for (Assignment hw : Data.page(mine, req, PAGE_SIZE)) {
			JSONObject unit = Data.find(server.messages.school().getJSONArray("classes"), "id", hw.unitId);
			JSONObject feedback = child == null ? null : hw.feedbacks.get(child.getString("stu_id"));
			JSONObject row = new JSONObject().put("id", String.valueOf(hw.id))
					.put("unit_name", unit.getString("gname") + unit.getString("name"))
					.put("teachername", server.messages.person(hw.teacherId).getString("name") + "老师")
					.put("createdate", hw.createDate).put("content", hw.content).put("donetime", hw.doneTime)
					.put("is_feedback", hw.feedback ? "1" : "0")
					.put("is_complete", feedback == null ? "-1" : feedback.getString("is_complete"));
			if (hw.file != null) {
				row.put("file_list", new JSONArray().put(hw.file));
			}
			rows.put(row);
		}
		return success().put("relationNo", child == null ? "0" : child.getString("relationNo"))
				.put("container", Data.container(mine.size(), PAGE_SIZE, rows));
	}

	private Assignment find(String id) {
		synchronized (assigned) {
			for (Assignment hw : assigned) {
				if (String.valueOf(hw.id).equals(id)) {
					return hw;
				}
			}
		}
		return null;
	}

	private Object teacherDetail(Request req) throws Exception {
		Assignment hw = find(req.param("hwId"));
		if (hw == null || !hw.teacherId.equals(server.messages.callerId(req))) {
			return new JSONObject().put("_rc", "fail");
		}
		JSONArray rows = new JSONArray();
		JSONArray students = Data.find(server.messages.school().getJSONArray("classes"), "id", hw.unitId).getJSONArray("students");
		for (int i = 0; i < students.length(); i++) {
			JSONObject feedback = hw.feedbacks.get(students.getJSONObject(i).getString("stu_id"));
			rows.put(new JSONObject().put("name", students.getJSONObject(i).getString("stu_name"))
					.put("is_complete", feedback == null ? -1 : feedback.getInt("is_complete"))
					.put("feedback_date", feedback == null ? "" : feedback.getString("date"))
					.put("hw_time", feedback == null ? 0 : feedback.optInt("hw_time")));
		}
		return success().put("homework", new JSONObject().put("doneTime", hw.doneTime).put("countTime", hw.countTime))
				.put("feedbackInfo", rows);
	}

	private Object parentDetail(Request req) throws Exception {
		Assignment hw = find(req.param("hwId"));
		if (hw == null) {
			return new JSONObject().put("_rc", "fail");
		}
		return success().put("homework", new JSONObject().put("doneTime", hw.doneTime).put("countTime", hw.countTime));
	}

	private Object feedback(Request req) throws Exception {
		Assignment hw = find(req.param("hwId"));
		JSONObject child = parent(server.messages.callerId(req));
		if (hw == null || child == null || !hw.unitId.equals(child.getString("unit"))) {
			return new JSONObject().put("_rc", "fail");
		}
		hw.feedbacks.put(child.getString("stu_id"), new JSONObject().put("is_complete", req.param("isComplete"))
				.put("hw_time", req.param("hwTime")).put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
		return success();
	}
}
