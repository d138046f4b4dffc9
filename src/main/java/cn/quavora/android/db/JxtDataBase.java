/*
 * Open-helper for a second SQLite file, jxtAndroid.db, which holds the two tables read and written
 * by MsgReceivedHisDB and MsgFileDB. Creation and version stepping follow the same pattern as
 * EseBaseDb.
 */
package cn.quavora.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class JxtDataBase extends SQLiteOpenHelper {
	private static String DATABASE_NAME = "jxtAndroid.db" ;
	private static int DATABASE_VERSION = 1;
	
	/**
	 * Both tables fill create_date themselves with the local time as SQLite datetime text. The
	 * subclasses' inserts therefore leave it out, and MsgFileDB compares that text when filtering
	 * by date.
	 */
	private static final String CREATE_MSG_RECEIVED_HIS_TABLE = 
		"CREATE TABLE msg_received_his_table (mid INTEGER,web_id INTEGER, create_date TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), " + 
        "primary key(mid, web_id))";

	private static final String CREATE_MSG_FILE_TABLE = 
		"CREATE TABLE msg_file_table (fid INTEGER primary key,file_path text, " + 
			"create_date TimeStamp NOT NULL DEFAULT (datetime('now','localtime')))";

	public JxtDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public JxtDataBase(Context context, int currentDbVersion) {
		super(context, DATABASE_NAME, null, currentDbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(CREATE_MSG_RECEIVED_HIS_TABLE);
	    
	    db.execSQL(CREATE_MSG_FILE_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for(int i=1; i+oldVersion <= newVersion; i++){
			updateOnVersion(db, i+oldVersion);
		}
	}
	
	private void updateOnVersion(SQLiteDatabase db, int version){
		switch (version) {
			default:
				break;
		}
	}
}
