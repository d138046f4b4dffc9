/*
 * Keeps notices in notice_history_table, keyed by the (nid, web_id) pair, and converts rows to
 * Notice objects and back. Dates are written as text via DateUtil.format and read back with a
 * yyyy-MM-dd parser. Lists are paged and sorted by that date text in descending order, and counts
 * come from count(*) queries. Each method opens its own handle and closes it, along with any
 * cursor, before returning.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quavora.android.entity.Notice;
import cn.quavora.android.utils.DateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NoticeHistoryDB extends EseBaseDb {
	public NoticeHistoryDB(Context context) {
		super(context);
	}

	private static final String TABLE_NAME = "notice_history_table";
	private static final String NOTICE_ID = "nid";
	private static final String WEB_ID = "web_id";
	private static final String NOTICE_TYPE = "type";
	private static final String NOTICE_STATUS = "status";
	private static final String NOTICE_TITLE = "title";
	private static final String NOTICE_CONTENT = "content";
	private static final String NOTICE_DATE = "create_date";

	public void insert(Notice notice) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(NOTICE_ID, notice.getNid());
		cv.put(WEB_ID, notice.getWebId());
		cv.put(NOTICE_TYPE, notice.getType());
		cv.put(NOTICE_STATUS, notice.getStatus());
		cv.put(NOTICE_TITLE, notice.getTitle());
		cv.put(NOTICE_CONTENT, notice.getContent());
		// create_date is stored as whatever text DateUtil.format returns, and the list query
		// orders by that text.
		cv.put(NOTICE_DATE, DateUtil.format(notice.getCreateDate(), null));
		// A notice whose (nid, web_id) pair is already stored is not inserted; insert then returns
		// -1, which is not checked.
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}

	public Notice selectByPrimaryKey(int nid, int webId) {
		Notice notice = null;

		SQLiteDatabase db = this.getReadableDatabase();
		String where = NOTICE_ID + "=? and " + WEB_ID + "=?";
		String[] whereValues = { nid + "", webId + "" };

		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null,
				null);
		if (null != c && c.moveToFirst()) {
			notice = new Notice();
			// nid and webId come from the arguments; the other fields are read from the matched
			// row.
			notice.setNid(nid);
			notice.setWebId(webId);
			int typeIndex = c.getColumnIndex(NOTICE_TYPE);
			notice.setType(c.getInt(typeIndex));
			int statusIndex = c.getColumnIndex(NOTICE_STATUS);
			notice.setStatus(c.getInt(statusIndex));
			int titleIndex = c.getColumnIndex(NOTICE_TITLE);
			notice.setTitle(c.getString(titleIndex));
			int contentIndex = c.getColumnIndex(NOTICE_CONTENT);
			notice.setContent(c.getString(contentIndex));
			int dateIndex = c.getColumnIndex(NOTICE_DATE);
			// Only the yyyy-MM-dd prefix is parsed, so any time part in the stored text is
			// dropped. Text that does not start with that pattern is replaced by the current time.
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date;
			try {
				date = format.parse(c.getString(dateIndex));
			} catch (ParseException e) {
				date = new Date();
				e.printStackTrace();
			}
			notice.setCreateDate(date);
		}

		c.close();
		db.close();

		return notice;
	}

	public List<Notice> selectNoticeList(int webId, int status, int lmt,
			int offset) {
		SQLiteDatabase db = this.getReadableDatabase();
		String where = null;
		String[] whereValues = null;
		// A negative status turns off the status filter, so -1 lists notices of every status for
		// webId.
		if (status > -1) {
			where = WEB_ID + "=? and " + NOTICE_STATUS + "=?";
			whereValues = new String[] { webId + "", status + "" };
		} else {
			where = WEB_ID + "=?";
			whereValues = new String[] { webId + "" };
		}
		// SQLite reads this as "offset,count": offset 20 and lmt 10 give "20,10", which returns
		// the 21st to 30th rows.
		String limit = offset + "," + lmt;
		// Sorting is on the stored date text, so descending order matches newest first only while
		// DateUtil.format produces text that sorts in time order.
		String orderBy = NOTICE_DATE + " desc";
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null,
				orderBy, limit);
		List<Notice> noticeList = new ArrayList<Notice>();
		if (null != c) {
			while (c.moveToNext()) {
				Notice notice = new Notice();
				int nidIndex = c.getColumnIndex(NOTICE_ID);
				notice.setNid(c.getInt(nidIndex));
				int webIdIndex = c.getColumnIndex(WEB_ID);
				notice.setWebId(c.getInt(webIdIndex));
				int typeIndex = c.getColumnIndex(NOTICE_TYPE);
				notice.setType(c.getInt(typeIndex));
				int statusIndex = c.getColumnIndex(NOTICE_STATUS);
				notice.setStatus(c.getInt(statusIndex));
				int titleIndex = c.getColumnIndex(NOTICE_TITLE);
				notice.setTitle(c.getString(titleIndex));
				int contentIndex = c.getColumnIndex(NOTICE_CONTENT);
				notice.setContent(c.getString(contentIndex));
				int dateIndex = c.getColumnIndex(NOTICE_DATE);
				// Same parsing rule as selectByPrimaryKey: the time part is dropped, and
				// unparseable text becomes the current time.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				Date date;
				try {
					date = format.parse(c.getString(dateIndex));
				} catch (ParseException e) {
					date = new Date();
					e.printStackTrace();
				}
				notice.setCreateDate(date);
				noticeList.add(notice);
			}
		}
		c.close();
		db.close();

		return noticeList;
	}

	public void updateNoticeStatus(int nid, int webId, int status) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(NOTICE_STATUS, status);
		String where = NOTICE_ID + "=? and " + WEB_ID + "=?";
		String[] whereArgs = { nid + "", webId + "" };
		// Only status changes; a pair with no row updates nothing.
		db.update(TABLE_NAME, cv, where, whereArgs);
		db.close();
	}

	public void deleteByPrimaryKey(int nid, int webId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "nid=? and web_id=?";
		String[] whereValues = { String.valueOf(nid), String.valueOf(webId) };
		db.delete(TABLE_NAME, where, whereValues);
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase();
		// The null where clause deletes rows for every web_id, not only one.
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	// 获取所有消息数量
	public int getTotalNum(int webId) {
		int num = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		String where = WEB_ID + "=?";
		String[] whereValues = { webId + "" };
		Cursor c = db.query(TABLE_NAME, new String[] { "count(*) as num" },
				where, whereValues, null, null, null);
		// count(*) returns a single row even when there are no notices, so num is 0 in that case.
		int numColumnIndex = c.getColumnIndex("num"); // 条数
		if (null != c && c.moveToFirst()) {
			num = c.getInt(numColumnIndex);
		}
		c.close();
		db.close();

		return num;
	}

	// 按状态获取消息数量
	public int getNumByStatus(int webId, int status) {
		int num = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		// Unlike selectNoticeList, status is always filtered here, so -1 counts only rows whose
		// status is -1.
		String where = WEB_ID + "=? and " + NOTICE_STATUS + "=?";
		String[] whereValues = { webId + "", status + "" };
		Cursor c = db.query(TABLE_NAME, new String[] { "count(*) as num" },
				where, whereValues, null, null, null);
		int numColumnIndex = c.getColumnIndex("num"); // 条数
		if (null != c && c.moveToFirst()) {
			num = c.getInt(numColumnIndex);
		}
		c.close();
		db.close();

		return num;
	}
}
