/*
 * Keeps a history of viewed papers in paper_view_his_table, with one row per paper id holding its
 * title and a view timestamp. insertOrUpdate is the main write path: it stamps the current time,
 * then inserts a row, refreshes the existing row, or collapses duplicate rows for that paper.
 * Reads return either a cursor or a row count. Ordering by newest view works because the timestamp
 * is stored as sortable text.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PaperViewHisDB extends EseBaseDb{
	
	private static final String TABLE_NAME = "paper_view_his_table";
	
	private static final String PAPER_ID ="paper_id";
	
	private static final String TITLE = "title";
	
	private static final String PAPER_VIEW_DATE = "update_time";

	public PaperViewHisDB(Context context) {
		super(context);
	}

	public int getRecordsNum() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		// The count comes from querying every row of the table, so the cost grows with the size of
		// the history.
		int num = cursor.getCount();
		cursor.close();
		close();
		return num;
	}

	public Cursor select(int pageNum, int size) {
		// SQLite reads "a,b" as offset a then count b, so pageNum is a row offset, not a page
		// index: pageNum 20 with size 10 returns rows 21 to 30.
		String limit = pageNum + "," + size;
		SQLiteDatabase db = getReadableDatabase();
		// The cursor is returned open, and the helper is not closed here, so the caller must close
		// the cursor when finished.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, PAPER_VIEW_DATE+" desc", limit);
		return cursor;
	}

	public Cursor select() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,null);
		return cursor;
	}
	
	public long insert(int paperId, String title ,String updateTime) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(PAPER_ID, paperId);
		cv.put(TITLE, title);
		cv.put(PAPER_VIEW_DATE, updateTime);
		// Returns the new row id, or -1 if SQLite rejects the insert.
		long row = db.insert(TABLE_NAME, null, cv);
		close();
		return row;
	}
	
	public void delete(int paperId) {
		SQLiteDatabase db = getWritableDatabase();
		String where = PAPER_ID + " = ?";
		String[] whereValue = { Integer.toString(paperId) };
		db.delete(TABLE_NAME, where, whereValue);
		close();
	}
	
	public void delete() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		close();
	}
	
	public void update(int paperId, String updateTime) {
		SQLiteDatabase db = getWritableDatabase();
		String where = PAPER_ID + " = ?";
		String[] whereValue = { Integer.toString(paperId) };
		ContentValues cv = new ContentValues();
		cv.put(PAPER_ID, paperId);
		cv.put(PAPER_VIEW_DATE, updateTime);
		db.update(TABLE_NAME, cv, where, whereValue);
		close();
	}
	
	public long insertOrUpdate(int paperId, String title){
		long result = 0;
		// Text in yyyy-MM-dd HH:mm:ss form sorts in time order, which is what lets select order
		// this column descending.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
		Date curDate = new Date(System.currentTimeMillis());
		String updateTime = formatter.format(curDate);
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = {PAPER_ID};
		String whereClause = PAPER_ID + " = ?";		
		String[] selectionArgs = {Integer.toString(paperId)};		
		Cursor cursor = db.query(TABLE_NAME, columns, whereClause, selectionArgs, null, null, null);
		ContentValues contentValues;
		String where = PAPER_ID + " = ?";
		String[] whereValue = { Integer.toString(paperId) };
		// Branches on how many rows already exist for this paper id.
		switch(cursor.getCount()){
		case 0:
			contentValues = new ContentValues();
			contentValues.put(PAPER_ID, paperId);
			contentValues.put(TITLE, title);
			contentValues.put(PAPER_VIEW_DATE, updateTime);
			result = db.insert(TABLE_NAME, null, contentValues);
			break;
		case 1:
			contentValues = new ContentValues();
			contentValues.put(TITLE, title);
			contentValues.put(PAPER_VIEW_DATE, updateTime);
			// In this branch result holds the number of rows updated, normally 1, rather than a
			// row id as in the other branches.
			result = db.update(TABLE_NAME, contentValues, where, whereValue);
			break;
		default:
			// duplicate rows: replace them with a single fresh record
			db.delete(TABLE_NAME, where, whereValue);
			contentValues = new ContentValues();
			contentValues.put(PAPER_ID, paperId);
			contentValues.put(TITLE, title);
			contentValues.put(PAPER_VIEW_DATE, updateTime);
			result = db.insert(TABLE_NAME, null, contentValues);
		}
		cursor.close();
		close();
		return result;		
	}
}
