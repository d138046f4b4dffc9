/*
 * Tracks a play time for each web_id and video_id pair in video_play_timelog_table, together with
 * when it was logged. insertOrUpdateUserVideoPlayTime is the write path: it stamps the current
 * time, then inserts, updates or replaces rows through the other methods, depending on how many
 * rows already match. getUserVideoPlayTime reads back the newest entry for the pair and defaults
 * to 0.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoPlayTimeLogDB extends EseBaseDb {

	private static final String TABLE_NAME = "video_play_timelog_table";
	private static final String WEB_ID = "web_id";
	private static final String VIDEO_ID = "video_id";
	private static final String PLAY_TIME = "play_time";
	private static final String LOG_TIME = "log_time";

	public VideoPlayTimeLogDB(Context context) {
		super(context);
	}

	public void deleteByPrimaryKey(int web_id, int video_id) {
		SQLiteDatabase db = getWritableDatabase();
		// Matches every row for the pair, so all duplicates are removed together.
		String where = "web_id=? and video_id=?";
		String[] whereValues = { web_id + "", video_id + "" };
		db.delete(TABLE_NAME, where, whereValues);
		db.close();
	}

	public void insert(int web_id, int video_id, int play_time, String log_time) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(WEB_ID, web_id);
		values.put(VIDEO_ID, video_id);
		values.put(PLAY_TIME, play_time);
		values.put(LOG_TIME, log_time);
		db.insert(TABLE_NAME, null, values);
		db.close();
	}

	public void update(int web_id, int video_id, int play_time, String log_time) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(PLAY_TIME, play_time);
		values.put(LOG_TIME, log_time);
		String whereClause = "web_id=? and video_id=?";
		String[] whereArgs = { web_id + "", video_id + "" };
		db.update(TABLE_NAME, values, whereClause, whereArgs);
		db.close();
	}

	public int getUserVideoPlayTime(int web_id, int video_id) {
		int time = 0;
		SQLiteDatabase db = getReadableDatabase();
		String where = "web_id=? and video_id=?";
		String[] whereValues = { web_id + "", video_id + "" };
		// Log times are stored as yyyy-MM-dd HH:mm:ss text, which sorts in time order, so
		// descending order puts the latest entry first.
		String orderBy = "log_time desc";
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null,
				orderBy, null);
		// most recent log entry
		if (c != null && c.moveToNext()) {
			// With no matching row, time stays 0.
			time = c.getInt(c.getColumnIndex(PLAY_TIME));
		}
		c.close();
		db.close();
		return time;
	}

	public long insertOrUpdateUserVideoPlayTime(int web_id, int video_id,
			int play_time) {
		long result = 0;
		// Uses the same sortable format that getUserVideoPlayTime relies on when ordering by
		// log_time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String logTime = formatter.format(curDate);
		SQLiteDatabase db = getReadableDatabase();
		String where = "web_id=? and video_id=?";
		String[] whereValues = { web_id + "", video_id + "" };
		Cursor cursor = db.query(TABLE_NAME, null, where, whereValues, null,
				null, null, null);
		// With no rows a new row is inserted, with one row it is updated in place, and with
		// several rows all are deleted and replaced by one new row; for example, two old rows for
		// web_id 5 and video_id 9 become a single row.
		switch (cursor.getCount()) {
		case 0:
			insert(web_id, video_id, play_time, logTime);
			break;
		case 1:
			update(web_id, video_id, play_time, logTime);
			break;
		default:
			deleteByPrimaryKey(web_id, video_id);
			insert(web_id, video_id, play_time, logTime);
		}
		cursor.close();
		db.close();
		return result;
	}
}
