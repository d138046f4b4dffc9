/*
 * Records search keywords with their search time in search_history_table and reads them back as
 * SearchHistory objects, newest first. insert skips keywords that are already stored, so this path
 * writes each keyword at most once. Each method opens the database, does its work and closes it
 * before returning.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quavora.android.entity.SearchHistory;
import cn.quavora.android.utils.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchHistoryDB extends EseBaseDb {

	private static final String TABLE_NAME = "search_history_table";
	private static final String SEARCH_ID = "_id";
	private static final String SEARCH_KEY_WORD = "key_word";
	private static final String SEARCH_DATE = "search_date";

	public SearchHistoryDB(Context context) {
		super(context);
	}
	
	public void insert(String key_word){
		SQLiteDatabase db = getWritableDatabase();
		//如果已经存在就不再插入了
		Cursor c = db.query(TABLE_NAME, null, "key_word=?", new String[]{key_word}, null, null, null);
		// moveToFirst fails only when no row has this keyword, so a keyword that is searched again
		// keeps its original date.
		if(!c.moveToFirst()){
			ContentValues values = new ContentValues();
			values.put(SEARCH_KEY_WORD, key_word);
			values.put(SEARCH_DATE, DateUtil.format(new Date(), null));
			db.insert(TABLE_NAME, null, values);
		}
		c.close();
		db.close();
	}
	
	public SearchHistory selectByPrimary(int search_id){
		SearchHistory sh = new SearchHistory();
		SQLiteDatabase db = getReadableDatabase();
		String where = "_id=?";
		String[] whereValues = {search_id + ""};
		String orderBy = "search_date desc";
		Cursor c = db.query(TABLE_NAME, null, where, whereValues, null, null, orderBy);
		int key_word = c.getColumnIndex(SEARCH_KEY_WORD);
		// If no row has this id, the returned SearchHistory has no keyword set.
		if(c.moveToFirst()){
			sh.setKeyWord(c.getString(key_word));
		}
		c.close();
		db.close();
		return sh;
	}
	
	public List<SearchHistory> selectAll(int limit){
		List<SearchHistory> list = new ArrayList<SearchHistory>();
		SQLiteDatabase db = getReadableDatabase();
		String orderBy = "search_date desc";
		String limitStr = null;
		// A limit of zero or below passes null, which returns every row.
		if(limit > 0){
			limitStr = limit + "";
		}
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, orderBy,limitStr);
		int key_word = c.getColumnIndex(SEARCH_KEY_WORD);
		while(c.moveToNext()){
			SearchHistory sh = new SearchHistory();
			// Only the keyword column is copied into each entry.
			sh.setKeyWord(c.getString(key_word));
			list.add(sh);
		}
		c.close();
		db.close();
		return list;
	}
	
	public void deleteByPrimaryKey(int search_id){
		SQLiteDatabase db = getWritableDatabase();
		String where="_id=?";
		String[] whereValue = {search_id + ""};
		db.delete(TABLE_NAME, where, whereValue);
		db.close();
	}
	
	public void deleteAll(){
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}
}
