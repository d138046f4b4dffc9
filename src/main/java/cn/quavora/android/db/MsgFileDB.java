/*
 * Stores one file path per message-file id in msg_file_table and reads rows back as maps keyed by
 * column name. It supports insert, lookup and delete by fid, and a list of rows created before a
 * given time. Each call opens and closes its own handle.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgFileDB extends JxtDataBase {
	
	public MsgFileDB(Context context) {
		super(context);
	}

	private static final String TABLE_NAME = "msg_file_table";
	private static final String FILE_ID = "fid";
	private static final String FILE_PATH = "file_path";
	private static final String CREATE_DATE = "create_date";
	
	/**
	 * fid is the primary key, so inserting an id that is already present fails inside insert,
	 * which returns -1 without throwing. create_date is filled by the table default.
	 */
	public void insert( long fid, String filePath ){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(FILE_ID, fid);
		cv.put(FILE_PATH, filePath);
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}
	public Map<String,Object> selectByPrimaryKey( long fid ){
		SQLiteDatabase db = this.getReadableDatabase();
		String where = "fid=?";
		String[] whereValues =
			{ String.valueOf(fid) };
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null, null);
		Map<String,Object> map = null;
		// The null projection returned all columns. fid comes from the argument, while path and
		// date come from the row; no matching row returns null.
		if(null!=c && c.moveToFirst()){
			map = new HashMap<String, Object>();
			map.put(FILE_ID, fid);
			int filePathIndex = c.getColumnIndex(FILE_PATH);
			map.put(FILE_PATH, c.getString(filePathIndex));
			int createDateIndex = c.getColumnIndex(CREATE_DATE);
			map.put(CREATE_DATE, c.getString(createDateIndex));
		}
		c.close();
		db.close();
		return map;
	}
	public void deleteByPrimaryKey( long fid ){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "fid=?";
		String[] whereValues = 
			{ String.valueOf(fid) };
		db.delete(TABLE_NAME, where, whereValues);
		db.close();
	}
	public List<Map<String, Object>> getListBeforeDate( String date ){
		SQLiteDatabase db = this.getReadableDatabase();
		// create_date is text, so this is a string comparison. Passing a day alone selects rows
		// from before that day, because a time on that day sorts after the shorter string.
		String where = CREATE_DATE+"<?";
		String[] whereValues = { date };
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null, null);
		List<Map<String, Object>> list = null;
		// With no matching rows the list is empty rather than null; fid is read back as a long.
		if(null!=c){
			list = new ArrayList<Map<String, Object>>();
			while(c.moveToNext()){
				Map<String,Object> map = new HashMap<String, Object>();
				int fidIndex = c.getColumnIndex(FILE_ID);
				map.put(FILE_ID, c.getLong(fidIndex));
				int filePathIndex = c.getColumnIndex(FILE_PATH);
				map.put(FILE_PATH, c.getString(filePathIndex));
				int createDateIndex = c.getColumnIndex(CREATE_DATE);
				map.put(CREATE_DATE, c.getString(createDateIndex));
				list.add(map);
			}
		}
		c.close();
		db.close();
		return list;
	}
}
