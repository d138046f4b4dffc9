/*
 * Part of the local replacement of the school's servers: one call as it arrived, with its query,
 * form (URL-encoded in the charset it names, or multipart with text parts and files) and cookies,
 * and the cookies the answer sets.
 */
package schoolserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

	/** A file sent in a multipart form. */
	public static class Upload {
		public final String fileName;
		public final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	public final String method;
	public final String host;
	public final String path;
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Upload> files = new HashMap<String, Upload>();
	public final Map<String, String> cookies = new HashMap<String, String>();
	final List<String> setCookies = new ArrayList<String>();

	Request(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		String hostHeader = exchange.getRequestHeaders().getFirst("Host");
		host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
		path = exchange.getRequestURI().getRawPath();
		parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8");
		List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
		if (cookieHeaders != null) {
			for (String header : cookieHeaders) {
				for (String pair : header.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = readAll(exchange.getRequestBody());
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, parameter(type, "boundary"));
		} else if (body.length > 0) {
			String charset = type == null ? null : parameter(type, "charset");
			charset = charset == null ? "UTF-8" : charset;
			parseForm(new String(body, StandardCharsets.ISO_8859_1), charset);
		}
	}

	public String param(String name) {
		return params.get(name);
	}

	public int intParam(String name, int missing) {
		String value = params.get(name);
		return value == null || value.isEmpty() ? missing : Integer.parseInt(value.trim());
	}

	/** Sets a cookie that goes back to every host of the school and every path. */
	public void setCookie(String name, String value) {
		setCookies.add(name + "=" + value + "; Domain=.example; Path=/");
	}

	private void parseForm(String raw, String charset) throws UnsupportedEncodingException {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, charset), URLDecoder.decode(value, charset));
		}
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = parameter(headers, "name");
			String fileName = parameter(headers, "filename");
			if (fileName != null) {
				files.put(name, new Upload(fileName, content));
			} else {
				String charset = parameter(headers, "charset");
				params.put(name, new String(content, java.nio.charset.Charset.forName(charset == null ? "UTF-8" : charset)));
			}
			start = next;
		}
	}

	/** The value of name=value or name="value" in a header. */
	private static String parameter(String header, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
