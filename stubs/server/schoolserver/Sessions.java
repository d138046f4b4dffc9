/*
 * Part of the local replacement of the school's servers: who is logged in. A login ticket and
 * each JSESSIONID the servers hand out stand for one account and the identity (webId) it chose.
 */
package schoolserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Sessions {

	/** One logged-in account; webId is 0 until an identity is chosen. */
	public static class Session {
		public final String username;
		public volatile long webId;

		Session(String username, long webId) {
			this.username = username;
			this.webId = webId;
		}
	}

	private final Map<String, Session> byId = new ConcurrentHashMap<String, Session>();

	/** A new session (or ticket) for the account, under a new random id. */
	public String open(String username, long webId) {
		String id = UUID.randomUUID().toString().replace("-", "");
		byId.put(id, new Session(username, webId));
		return id;
	}

	public Session get(String id) {
		return id == null ? null : byId.get(id);
	}

	/** The session of the call's JSESSIONID cookie, or null when it has none. */
	public Session of(Request req) {
		return get(req.cookies.get("JSESSIONID"));
	}
}
