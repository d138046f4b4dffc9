/*
 * Part of the local replacement of the school's servers: its data, read from the JSON files and
 * the downloadable files under stubs/data.
 */
package schoolserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data {
	/** A page size that a test sets for every paged list (0: each list's own). */
	public static volatile int testPageSize;

	private final File dir;

	Data(File dir) {
		this.dir = dir;
	}

	/** The JSON object of stubs/data/NAME.json. */
	public JSONObject json(String name) {
		try {
			return new JSONObject(new String(file(name + ".json"), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IllegalStateException(name + ".json", e);
		}
	}

	/** The bytes of a file under stubs/data, or null when there is none. */
	public byte[] file(String name) {
		File f = new File(dir, name);
		if (!f.isFile() || !f.getAbsoluteFile().toPath().normalize().startsWith(dir.getAbsoluteFile().toPath().normalize())) {
			return null;
		}
		try {
			return Files.readAllBytes(f.toPath());
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
	}

	/** The items of the page (from 1) that the call asks for, pages being of this size. */
	public static <T> List<T> page(List<T> items, Request req, int size) {
		size = testPageSize > 0 ? testPageSize : size;
		int page = Math.max(1, req.intParam("page", 1));
		return items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size));
	}

	/** A page's rows with the number of pages that this many items fill. */
	public static JSONObject container(int count, int size, JSONArray rows) throws JSONException {
		size = testPageSize > 0 ? testPageSize : size;
		return new JSONObject().put("totalPage", (count + size - 1) / size).put("resultList", rows);
	}

	/** The object in an array whose key has the value, or null. */
	public static JSONObject find(JSONArray array, String key, Object value) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null && String.valueOf(value).equals(item.optString(key))) {
				return item;
			}
		}
		return null;
	}
}
