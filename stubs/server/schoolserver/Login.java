/*
 * Part of the local replacement of the school's servers: logging in (login.do, the choice of
 * identity, the two single-sign-on calls, the account's details and base info) and the app's
 * version check, from stubs/data/accounts.json and stubs/data/update.json.
 */
package schoolserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Login {
	static final String LX_SSO = "http://login.gamma.example/login/ajax/sso.do";
	static final String JXT_SSO = "http://login.beta.example/login/ajax/sso.do";

	static Login register(SchoolServer server) throws Exception {
		Login login = new Login(server);
		server.route("login.alpha.example/login/ajax/login.do", login::login);
		server.route("login.alpha.example/login/ajax/userselect.do", login::userSelect);
		server.route("login.gamma.example/login/ajax/sso.do", login::singleSignOn);
		server.route("login.beta.example/login/ajax/sso.do", login::singleSignOn);
		server.route("portal.beta.example/jxlx/android/login/passforsession.action", login::accountDetails);
		server.route("course.example/client/user/baseinfo.do", login::baseInfo);
		server.route("update.example/android/version.json", req -> new JSONArray().put(server.data.json("update")).toString());
		server.route("update.example/android/" + server.data.json("update").getString("apkname"),
				req -> server.data.file("update/" + server.data.json("update").getString("apkname")));
		return login;
	}

	private final SchoolServer server;
	/** The grade and textbook version each identity saved, by webId, over those of the data. */
	final java.util.Map<Long, java.util.Map<String, Integer>> settings = new java.util.concurrent.ConcurrentHashMap<Long, java.util.Map<String, Integer>>();

	private Login(SchoolServer server) {
		this.server = server;
	}

	/** Forgets the grades and versions saved (a test's own call, so that each test begins afresh). */
	public void clearSettings() {
		settings.clear();
	}

	/** The account of this name and password, or null. */
	JSONObject account(String username, String password) throws Exception {
		JSONObject account = Data.find(server.data.json("accounts").getJSONArray("accounts"), "username", username);
		return account != null && account.getString("password").equals(password) ? account : null;
	}

	/** The identity with this webId, among all accounts, or null. */
	public JSONObject identity(long webId) throws Exception {
		JSONArray accounts = server.data.json("accounts").getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject identity = Data.find(accounts.getJSONObject(i).getJSONArray("identities"), "webId", webId);
			if (identity != null) {
				return identity;
			}
		}
		return null;
	}

	/** The identity of the logged-in caller, by its JSESSIONID, or null. */
	public JSONObject caller(Request req) throws Exception {
		Sessions.Session session = server.sessions.of(req);
		return session == null ? null : identity(session.webId);
	}

	private Object login(Request req) throws Exception {
		JSONObject account = account(req.param("username"), req.param("password"));
		if (account == null) {
			return "getResult({\"errorMsg\":\"" + escape("用户名或密码错误") + "\"})";
		}
		JSONArray identities = account.getJSONArray("identities");
		if (identities.length() > 1) {
			req.setCookie("JSESSIONID", server.sessions.open(account.getString("username"), 0));
			StringBuilder sb = new StringBuilder("getResult({\"accounts\":[");
			for (int i = 0; i < identities.length(); i++) {
				JSONObject identity = identities.getJSONObject(i);
				sb.append(i > 0 ? "," : "").append("{\"webId\":").append(identity.getLong("webId"))
						.append(",\"info\":\"").append(escape(identity.getString("info")))
						.append("\",\"jxlxUserType\":").append(identity.getInt("type")).append("  }");
			}
			return sb.append("]})").toString();
		}
		JSONObject identity = identities.getJSONObject(0);
		String ticket = signIn(req, account.getString("username"), identity.getLong("webId"));
		return "getResult({\"account\":{\"webId\":" + identity.getLong("webId") + ",\"info\":\""
				+ escape(identity.getString("info")) + "\",\"jxlxUserType\":\"" + identity.getInt("type") + "\"   },"
				+ ssoUrls(ticket) + "})";
	}

	private Object userSelect(Request req) throws Exception {
		Sessions.Session session = server.sessions.of(req);
		long webId = Long.parseLong(req.param("wid"));
		JSONObject account = session == null ? null
				: Data.find(server.data.json("accounts").getJSONArray("accounts"), "username", session.username);
		if (account == null || Data.find(account.getJSONArray("identities"), "webId", webId) == null) {
			return "getResult({\"_rc\":\"fail\"})";
		}
		session.webId = webId;
		return "getResult({\"_rc\":\"success\"," + ssoUrls(signIn(req, session.username, webId)) + "})";
	}

	/** Opens a ticket for the identity and sets the login's cookies; gives the ticket. */
	private String signIn(Request req, String username, long webId) {
		String ticket = server.sessions.open(username, webId);
		if (!req.cookies.containsKey("JSESSIONID")) {
			req.setCookie("JSESSIONID", server.sessions.open(username, webId));
		}
		req.setCookie("XXT_ID", String.valueOf(webId));
		req.setCookie("XXT_TICKET", ticket);
		return ticket;
	}

	private static String ssoUrls(String ticket) {
		return "\"lx\":\"" + LX_SSO + "?ticket=" + ticket + "\",\"jxt\":\"" + JXT_SSO + "?ticket=" + ticket + "\"";
	}

	private Object singleSignOn(Request req) throws Exception {
		Sessions.Session ticket = server.sessions.get(req.param("ticket"));
		if (ticket == null || ticket.webId == 0) {
			return new JSONObject().put("_rc", "fail").toString();
		}
		req.setCookie("JSESSIONID", server.sessions.open(ticket.username, ticket.webId));
		req.setCookie("XXT_ID", String.valueOf(ticket.webId));
		req.setCookie("XXT_TICKET", req.param("ticket"));
		return new JSONObject().put("_rc", "success").toString();
	}

	private Object accountDetails(Request req) throws Exception {
		JSONObject account = account(req.param("username"), req.param("password"));
		JSONObject identity = account == null ? null
				: Data.find(account.getJSONArray("identities"), "webId", 80000000L + Long.parseLong(req.param("webid")));
		if (identity == null) {
			return new JSONObject().put("_rc", "success").put("tsuccessFlag", false).toString();
		}
		JSONObject details = new JSONObject().put("userid", account.getLong("userid")).put("orgid", account.getLong("orgid"))
				.put("type", identity.getInt("type")).put("province", account.getInt("province"))
				.put("info", identity.getString("info")).put("personname", identity.getString("personname"))
				.put("sendtoparentspower", identity.getInt("type") == 0);
		return new JSONObject().put("_rc", "success").put("tsuccessFlag", true).put("account", details).toString();
	}

	private Object baseInfo(Request req) throws Exception {
		JSONObject identity = caller(req);
		if (identity == null) {
			return new JSONObject().put("_rc", "nologin").toString();
		}
		java.util.Map<String, Integer> saved = settings.getOrDefault(identity.getLong("webId"), java.util.Map.of());
		return new JSONObject().put("_rc", "success").put("gradeId", saved.getOrDefault("gradeId", identity.getInt("gradeId")))
				.put("uid", identity.getInt("uid")).put("bookVersion", saved.getOrDefault("bookVersion", identity.getInt("bookVersion")))
				.put("name", identity.getString("personname")).put("img", identity.getString("img")).toString();
	}

	/** Writes every character outside ASCII as a \\uXXXX escape, as the login page's script does. */
	static String escape(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
}
