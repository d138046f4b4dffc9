/*
 * Part of the local replacement of the school's servers: messages between teachers and parents.
 * The school (classes with their teachers, students and parents; departments; templates) comes
 * from stubs/data/school.json; the messages sent, their files and replies stay in memory.
 */
package schoolserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class Messages {

	/** One message as the server keeps it, for each of its recipients. */
	public static class Message {
		public long id;
		public String fromId;
		public String fromName;
		public int fromType;
		public List<String> toIds = new ArrayList<String>();
		public String destInfo;
		public String content;
		public String msgType;
		public long time;
		public JSONObject file;
	}

	public final List<Message> sent = Collections.synchronizedList(new ArrayList<Message>());
	private final AtomicLong ids = new AtomicLong(1000);
	private final SchoolServer server;

	static Messages register(SchoolServer server) {
		Messages m = new Messages(server);
		for (String host : new String[] {"msg.example", "msg-server.example"}) {
			server.route(host + "/app/android/message/msgSave.action", m::send);
			server.route(host + "/app/android/message/uploadmsgfile.action", m::send);
		}
		server.route("msg.example/app/android/message/msgSend.action", m::parentSendPage);
		server.route("msg-server.example/app/android/message/msgSend.action", m::teacherSendPage);
		server.route("msg-server.example/msg/android/message/ggBoard.action", m::announcementUnits);
		server.route("msg-server.example/msg/android/message/ccBoard.action", m::noteUnits);
		server.route("school.example/portal/android/message/choseperson.action", m::persons);
		server.route("server.example/api/android/message/msgTemplate.action", m::templates);
		server.route("server.example/api/android/message/msgReceive.action", m::inboxPage);
		server.route("school-portal.example/jxlx/android/message/msgHaveSended.action", m::sentPage);
		server.route("msg.school-portal.example/jxlx/android/message/msgBack.action", m::replyTarget);
		server.route("msg.school-portal.example/jxlx/android/message/msgBackSub.action", m::send);
		server.route("msg.school-portal.example/jxlx/android/message/uploadmsgbackfile.action", m::send);
		server.route("notify.example/app/android/message/gettimes.action",
				req -> success().put("times", m.school().getInt("pollSeconds")));
		server.route("notify.example/app/android/message/getmsgbywebid.action", req -> {
			List<Message> inbox = m.inbox(req.param("webId"));
			return success().put("msgId", inbox.isEmpty() ? 0 : inbox.get(0).id);
		});
		server.route("msg.example/upload/*", req -> m.uploads.get(req.path.substring("/upload/".length()).replace("_s.", ".")));
		return m;
	}

	final java.util.Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	private Messages(SchoolServer server) {
		this.server = server;
	}

	JSONObject school() {
		return server.data.json("school");
	}

	/** The caller's user id (its webId less 80000000), or null when it is not logged in. */
	String callerId(Request req) throws Exception {
		JSONObject identity = server.login.caller(req);
		return identity == null ? null : String.valueOf(identity.getLong("webId") - 80000000L);
	}

	/**
	 * Name, mobile and type (0 teacher, 2 parent) of a person of the school, or null; for a parent
	 * also the class (unit), the child and the parent's place among the child's contacts (relationNo).
	 */
	JSONObject person(String id) throws Exception {
		JSONObject teacher = Data.find(school().getJSONArray("teachers"), "id", id);
		if (teacher != null) {
			return new JSONObject().put("name", teacher.getString("name")).put("mobile", teacher.getString("mobile"))
					.put("type", 0).put("unit", "");
		}
		JSONArray classes = school().getJSONArray("classes");
		for (int i = 0; i < classes.length(); i++) {
			JSONArray students = classes.getJSONObject(i).getJSONArray("students");
			for (int j = 0; j < students.length(); j++) {
				JSONArray parents = students.getJSONObject(j).getJSONArray("parents");
				for (int k = 0; k < parents.length(); k++) {
					JSONObject parent = parents.getJSONObject(k);
					if (parent.getString("id").equals(id)) {
						return new JSONObject().put("name", parent.getString("name")).put("mobile", parent.getString("mobile"))
								.put("type", 2).put("unit", classes.getJSONObject(i).getString("id"))
								.put("child", students.getJSONObject(j).getString("stu_name"))
								.put("stu_id", students.getJSONObject(j).getString("stu_id")).put("relationNo", String.valueOf(k + 1));
					}
				}
			}
		}
		return null;
	}

	private static JSONObject success() throws Exception {
		return new JSONObject().put("_rc", "success");
	}

	private Object parentSendPage(Request req) throws Exception {
		JSONObject me = person(callerId(req));
		if (me == null || me.getInt("type") != 2) {
			return new JSONObject().put("_rc", "nologin");
		}
		JSONObject unit = Data.find(school().getJSONArray("classes"), "id", me.getString("unit"));
		JSONArray teachers = new JSONArray();
		JSONArray subjects = unit.getJSONArray("teachers");
		for (int i = 0; i < subjects.length(); i++) {
			JSONObject teacher = person(subjects.getJSONObject(i).getString("tid"));
			teachers.put(new JSONObject().put("tid", subjects.getJSONObject(i).getString("tid"))
					.put("tname", teacher.getString("name")).put("teacherflag", "1")
					.put("tmobile", teacher.getString("mobile")).put("subjectname", subjects.getJSONObject(i).getString("subject")));
		}
		return success().put("affixName", me.getString("child") + "家长").put("unit_id", unit.getString("id"))
				.put("personInfo", new JSONObject().put("stuname", me.getString("child"))).put("rs_list", teachers);
	}

	private Object teacherSendPage(Request req) throws Exception {
		JSONObject me = person(callerId(req));
		if (me == null || me.getInt("type") != 0) {
			return new JSONObject().put("_rc", "nologin");
		}
		return success().put("affixName", me.getString("name") + "老师");
	}

	/** The classes a teacher teaches (destUserType 2) or the school's departments (0). */
	private List<JSONObject> units(String teacherId, int destUserType) throws Exception {
		List<JSONObject> units = new ArrayList<JSONObject>();
		JSONArray all = school().getJSONArray(destUserType == 2 ? "classes" : "departments");
		for (int i = 0; i < all.length(); i++) {
			JSONObject unit = all.getJSONObject(i);
			if (destUserType != 2 || Data.find(unit.getJSONArray("teachers"), "tid", teacherId) != null) {
				units.add(unit);
			}
		}
		return units;
	}

	/** The ids of everyone a unit reaches: a class's parents or a department's members. */
	private List<String> members(JSONObject unit) throws Exception {
		List<String> ids = new ArrayList<String>();
		if (unit.has("members")) {
			for (int i = 0; i < unit.getJSONArray("members").length(); i++) {
				ids.add(unit.getJSONArray("members").getString(i));
			}
			return ids;
		}
		JSONArray students = unit.getJSONArray("students");
		for (int i = 0; i < students.length(); i++) {
			JSONArray parents = students.getJSONObject(i).getJSONArray("parents");
			for (int j = 0; j < parents.length(); j++) {
				ids.add(parents.getJSONObject(j).getString("id"));
			}
		}
		return ids;
	}

	private Object announcementUnits(Request req) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject unit : units(callerId(req), req.intParam("destUserType", 0))) {
			list.put(new JSONObject().put("id", unit.getString("id")).put("name", unit.getString("name"))
					.put("gname", unit.optString("gname")).put("unitsendnum", String.valueOf(members(unit).size())));
		}
		return success().put("unitList", list);
	}

	private Object noteUnits(Request req) throws Exception {
		JSONArray list = new JSONArray();
		int destUserType = req.intParam("destUserType", 0);
		for (JSONObject unit : units(callerId(req), destUserType)) {
			list.put(new JSONObject().put("id", unit.getString("id")).put("unit_type", destUserType)
					.put("name", unit.optString("gname") + unit.getString("name")));
		}
		return success().put("unitList", list);
	}

	private Object persons(Request req) throws Exception {
		int type = req.intParam("unittype", 0);
		JSONObject unit = Data.find(school().getJSONArray(type == 2 ? "classes" : "departments"), "id", req.param("unit_id"));
		JSONArray list = new JSONArray();
		if (type == 2) {
			JSONArray students = unit == null ? new JSONArray() : unit.getJSONArray("students");
			for (int i = 0; i < students.length(); i++) {
				JSONObject student = students.getJSONObject(i);
				JSONObject row = new JSONObject().put("stu_id", student.getString("stu_id")).put("stu_name", student.getString("stu_name"));
				String[] slots = {"one", "two"};
				for (int j = 0; j < 2; j++) {
					JSONObject parent = student.getJSONArray("parents").optJSONObject(j);
					row.put("c_" + slots[j] + "_name", parent == null ? "" : parent.getString("name"))
							.put("c_" + slots[j] + "_id", parent == null ? "" : parent.getString("id"))
							.put("c_" + slots[j] + "_mobile", parent == null ? "" : parent.getString("mobile"))
							.put("pertype_" + slots[j], parent == null ? "" : parent.getString("pertype"));
				}
				list.put(row);
			}
			return success().put("studentList", list);
		}
		for (String id : unit == null ? new ArrayList<String>() : members(unit)) {
			JSONObject teacher = person(id);
			list.put(new JSONObject().put("user_id", id).put("name", teacher.getString("name")).put("mobile", teacher.getString("mobile")));
		}
		return success().put("teacherList", list);
	}

	private Object templates(Request req) throws Exception {
		String me = callerId(req);
		JSONArray list = new JSONArray();
		synchronized (sent) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).fromId.equals(me) && sent.get(i).file == null) {
					list.put(new JSONObject().put("id", sent.get(i).id).put("content", sent.get(i).content));
				}
			}
		}
		JSONArray given = school().getJSONArray("templates");
		for (int i = 0; i < given.length(); i++) {
			list.put(new JSONObject().put("id", i + 1).put("content", given.getString(i)));
		}
		return success().put("lastMsgList", list);
	}

	/** Stores a message (with its file, if any) once for the recipients it names. */
	Object send(Request req) throws Exception {
		String me = callerId(req);
		JSONObject sender = me == null ? null : person(me);
		if (sender == null) {
			return new JSONObject().put("alertMessage", "请重新登录");
		}
		Message msg = new Message();
		msg.fromId = me;
		msg.fromType = sender.getInt("type");
		msg.fromName = sender.getString("name");
		msg.msgType = req.params.containsKey("msgType") ? req.param("msgType") : "cc";
		msg.content = req.param("msgContent");
		if (req.params.containsKey("send_date")) {
			msg.time = new java.text.SimpleDateFormat("yyyy/M/d H:m").parse(req.param("send_date") + " "
					+ req.param("send_hour") + ":" + req.param("send_minute")).getTime();
		} else {
			msg.time = System.currentTimeMillis();
		}
		List<String> names = new ArrayList<String>();
		if ("gg".equals(msg.msgType)) {
			int destUserType = req.intParam("destUserType", 0);
			for (String unitId : req.param("dest_unitId").split(",")) {
				JSONObject unit = Data.find(school().getJSONArray(destUserType == 2 ? "classes" : "departments"), "id", unitId);
				if (unit == null) {
					return new JSONObject().put("alertMessage", "接收班级不存在");
				}
				msg.toIds.addAll(members(unit));
				names.add(unit.optString("gname") + unit.getString("name"));
			}
		} else {
			for (String id : req.param("dest_id").split(",")) {
				JSONObject person = id.isEmpty() ? null : person(id);
				if (person == null) {
					return new JSONObject().put("alertMessage", "接收人不存在");
				}
				msg.toIds.add(id);
				names.add(person.getString("name"));
			}
		}
		if (msg.toIds.isEmpty()) {
			return new JSONObject().put("alertMessage", "请选择接收人");
		}
		msg.destInfo = String.join(",", names);
		Request.Upload upload = req.files.get("mediaFile");
		if (upload != null) {
			long fileId = ids.incrementAndGet();
			int fileType = req.intParam("fileType", 2);
			String ext = upload.fileName.contains(".") ? upload.fileName.substring(upload.fileName.lastIndexOf('.')) : "";
			uploads.put(fileId + ext, upload.bytes);
			msg.file = new JSONObject().put("file_id", fileId).put("file_type", fileType)
					.put("file_path", "http://msg.example/upload/" + fileId + (fileType == 2 ? "_s" : "") + ext)
					.put("file_name", fileId + ext).put("file_time_long", req.param("fileTimeLong"));
		}
		msg.id = ids.incrementAndGet();
		sent.add(msg);
		return success().put("destUserType", req.intParam("destUserType", 0));
	}

	private static final int PAGE_SIZE = 10;

	/** A page (from 1) of messages as the inbox and the sent box read them. */
	private static JSONArray page(List<Message> messages, Request req, boolean received) throws Exception {
		JSONArray list = new JSONArray();
		for (Message msg : Data.page(messages, req, PAGE_SIZE)) {
			JSONObject row = new JSONObject().put("msgid", msg.id).put("content", msg.content)
					.put("createdate", new JSONObject().put("time", msg.time));
			if (received) {
				row.put("src_name", msg.fromName).put("messagetype", msg.msgType);
			} else {
				row.put("dest_info", msg.destInfo);
			}
			if (msg.file != null) {
				row.put("file_list", new JSONArray().put(msg.file));
			}
			list.put(row);
		}
		return list;
	}

	private Object inboxPage(Request req) throws Exception {
		return success().put("rs_list", page(inbox(callerId(req)), req, true));
	}

	private Object sentPage(Request req) throws Exception {
		String me = callerId(req);
		List<Message> mine = new ArrayList<Message>();
		synchronized (sent) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).fromId.equals(me)) {
					mine.add(sent.get(i));
				}
			}
		}
		return success().put("rs_list", page(mine, req, false));
	}

	/** The sender of a message the caller received, to reply to. */
	private Object replyTarget(Request req) throws Exception {
		for (Message msg : inbox(callerId(req))) {
			if (String.valueOf(msg.id).equals(req.param("msgId"))) {
				JSONObject sender = person(msg.fromId);
				return success().put("rs_list", new JSONArray().put(new JSONObject().put("user_name", msg.fromName)
						.put("user_id", msg.fromId).put("user_type", msg.fromType)
						.put("mobile", sender.getString("mobile")).put("dest_unitid", sender.getString("unit"))));
			}
		}
		return new JSONObject().put("_rc", "nomsg");
	}

	/** The bytes of a file sent with a message, by its file name. */
	public byte[] upload(String fileName) {
		return uploads.get(fileName);
	}

	/** The messages a user has received, newest first. */
	public List<Message> inbox(String userId) {
		List<Message> list = new ArrayList<Message>();
		synchronized (sent) {
			for (int i = sent.size() - 1; i >= 0; i--) {
				if (sent.get(i).toIds.contains(userId)) {
					list.add(sent.get(i));
				}
			}
		}
		return list;
	}
}
