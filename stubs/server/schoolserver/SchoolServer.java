/*
 * Local replacement of the school's servers (login, messages, homework, online study), which
 * can't be had here. It listens on 127.0.0.1 port 80; stubs/hosts maps every host name the app
 * calls to it. Its data are the files under stubs/data; what it learns (sessions, what is sent)
 * stays in memory. Each area adds its calls with route(); every answer is computed from the data
 * and the request.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class SchoolServer {

	/** What a call answers: a text (JSON or a page) or a file's bytes. */
	public interface Route {
		Object answer(Request req) throws Exception;
	}

	private static SchoolServer running;

	public final Data data;
	public final Sessions sessions = new Sessions();
	public Login login;
	public Messages messages;
	public Homework homework;
	public Courses courses;
	public Papers papers;
	public Study study;
	public Questions questions;
	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Set<String> failNext = new HashSet<String>();
	private final Map<String, String> answerNext = new HashMap<String, String>();
	private final Map<String, Integer> calls = new HashMap<String, Integer>();

	/** Starts the replacement once for this JVM, or gives the one running. */
	public static synchronized SchoolServer start() {
		if (running == null) {
			running = new SchoolServer(new File("stubs/data"));
		}
		return running;
	}

	private SchoolServer(File dataDir) {
		data = new Data(dataDir);
		try {
			login = Login.register(this);
			messages = Messages.register(this);
			homework = Homework.register(this);
			courses = Courses.register(this);
			papers = Papers.register(this);
			study = Study.register(this);
			questions = Questions.register(this);
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (Exception e) {
			throw new IllegalStateException("the replacement of the school's servers can't start", e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "school-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
	}

	/** Adds a call, named by its host and path, e.g. "login.alpha.example/login/ajax/login.do". */
	public void route(String hostAndPath, Route route) {
		routes.put(hostAndPath, route);
	}

	/** The next call of this host and path fails on the server's side (HTTP 500). */
	public synchronized void failNextCall(String hostAndPath) {
		failNext.add(hostAndPath);
	}

	private synchronized boolean takeFailure(String hostAndPath) {
		return failNext.remove(hostAndPath);
	}

	/** The next call of this host and path is answered with this text (a test's own answer). */
	public synchronized void answerNextCall(String hostAndPath, String answer) {
		answerNext.put(hostAndPath, answer);
	}

	private synchronized String takeAnswer(String hostAndPath) {
		return answerNext.remove(hostAndPath);
	}

	private synchronized void countCall(String hostAndPath) {
		calls.merge(hostAndPath, 1, Integer::sum);
	}

	/** How many calls of this host and path have been answered so far. */
	public synchronized int calls(String hostAndPath) {
		return calls.getOrDefault(hostAndPath, 0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] body;
		String type = "application/json;charset=UTF-8";
		Request req = null;
		try {
			req = new Request(exchange);
			Route route = routes.get(req.host + req.path);
			for (String key : routes.keySet()) {
				if (route == null && key.endsWith("*") && (req.host + req.path).startsWith(key.substring(0, key.length() - 1))) {
					route = routes.get(key);
				}
			}
			if (route == null) {
				status = 404;
				body = ("no such call: " + req.host + req.path).getBytes(StandardCharsets.UTF_8);
			} else if (takeFailure(req.host + req.path)) {
				status = 500;
				body = "server error".getBytes(StandardCharsets.UTF_8);
			} else {
				countCall(req.host + req.path);
				String given = takeAnswer(req.host + req.path);
				Object answer = given != null ? given : route.answer(req);
				if (answer == null) {
					status = 404;
					body = "no such file".getBytes(StandardCharsets.UTF_8);
				} else if (answer instanceof byte[]) {
					body = (byte[]) answer;
					type = "application/octet-stream";
				} else {
					body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
					if (!String.valueOf(answer).startsWith("{") && !String.valueOf(answer).startsWith("[")) {
						type = "text/html;charset=UTF-8";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (req != null) {
			for (String cookie : req.setCookies) {
				exchange.getResponseHeaders().add("Set-Cookie", cookie);
			}
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
