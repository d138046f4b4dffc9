/*
 * Records (mid, web_id) pairs in msg_received_his_table along with the time each was stored, and
 * lets callers look up or remove a pair. Each call opens and closes its own handle.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class MsgReceivedHisDB extends JxtDataBase {
	
	public MsgReceivedHisDB(Context context) {
		super(context);
	}

	private static final String TABLE_NAME = "msg_received_his_table";
	private static final String MSG_ID = "mid";
	private static final String WEB_ID = "web_id";
	private static final String CREATE_DATE = "create_date";
	
	/**
	 * The pair is the primary key, so storing the same pair twice fails inside insert, which
	 * returns -1 without throwing. create_date comes from the table default.
	 */
	public void insert( long mid, long webId ){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(MSG_ID, mid);
		cv.put(WEB_ID, webId);
		db.insert(TABLE_NAME, null, cv);
		db.close();
	}
	
	public Map<String, Object> selectByPrimaryKey( long mid, long webId ){
		SQLiteDatabase db = this.getReadableDatabase();
		String where = MSG_ID+"=? and "+WEB_ID+"=?";
		String[] whereValues = { String.valueOf(mid), String.valueOf(webId) };
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null, null);
		Map<String,Object> map = null;
		// The map echoes both arguments and adds the stored create_date; null means the pair is
		// not recorded.
		if(null!=c && c.moveToFirst()){
			map = new HashMap<String, Object>();
			map.put(MSG_ID, mid);
			map.put(WEB_ID, webId);
			int createDateIndex = c.getColumnIndex(CREATE_DATE);
			map.put(CREATE_DATE, c.getString(createDateIndex));
		}
		c.close();
		db.close();
		return map;
	}
	
	public void delete(long mid, long webId){
		SQLiteDatabase db = this.getWritableDatabase();
		String where = "mid=? and web_id=?";
		String[] whereValues = 
			{ String.valueOf(mid), String.valueOf(webId) };
		db.delete(TABLE_NAME, where, whereValues);
		db.close();
	}
}
