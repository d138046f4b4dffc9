/*
 * Owns the schema of the local SQLite file eseAndroid.db. The first time the file is created, the
 * open-helper runs six CREATE TABLE statements. Subclasses such as ImageQuestDb and
 * NoticeHistoryDB inherit it to query those tables. When the version rises, onUpgrade hands each
 * newer version number to updateOnVersion in ascending order.
 */
package cn.quavora.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EseBaseDb extends SQLiteOpenHelper {
	private static String DATABASE_NAME = "eseAndroid.db" ;
	private static int DATABASE_VERSION = 1;
	/*问卷*/
	private static final String CREATE_PAPER_VIEW_HIS_TABLE = 
		"CREATE TABLE paper_view_his_table(paper_id INTEGER primary key,title text,update_time DATETIME)";
	/*每日一题*/
	private static final String CREATE_DAILY_QUESTIONS_TABLE = 
		"CREATE TABLE question_daily_questions_table(type text,grade text,day text,content text,choice text,answer text,topic text,kname text)";
	/*图片题库*/
	private static final String CREATE_IMG_QUEST_TABLE = 
		"Create TABLE img_quest_table(_id integer primary key,pic_path text,pic_name text,pic_desc text,collect_folder_id integer,web_id integer)";
	
	/*搜索历史*/
	private static final String CREATE_SEARCH_HIS_TABLE = 
		"create table search_history_table (_id integer primary key, key_word text, search_date datetime)";
	/*公告通知*/
	private static final String CREATE_NOTICE_HIS_TABLE =
		"create table notice_history_table (nid integer, web_id integer, type integer, status integer, title text, content text, create_date datetime, " +
		"primary key(nid, web_id))";
	
	/*视频播放时间*/
	private static final String CREATE_VIDEO_PLAY_TIMELOG_TABLE = 
		"create table video_play_timelog_table(web_id integer, video_id integer,  play_time integer, log_time DATETIME, " + 
		"primary key(web_id,video_id))";
	
	
	public EseBaseDb(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Lets the caller choose the schema version. A value above the one stored in the file makes
	 * the framework call onUpgrade the next time the database is opened.
	 */
	public EseBaseDb(Context context, int currentDbVersion) {
		super(context, DATABASE_NAME, null, currentDbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	    db.execSQL(CREATE_PAPER_VIEW_HIS_TABLE);
	    
	    db.execSQL(CREATE_DAILY_QUESTIONS_TABLE);
	    
	    db.execSQL(CREATE_IMG_QUEST_TABLE);
	    
	    db.execSQL(CREATE_SEARCH_HIS_TABLE);
	    
	    db.execSQL(CREATE_NOTICE_HIS_TABLE);
	    
	    db.execSQL(CREATE_VIDEO_PLAY_TIMELOG_TABLE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps through every version after the stored one, up to the target, one at a time. For
		// example, oldVersion 1 and newVersion 3 give calls for 2 and then 3; the stored version
		// itself is never replayed.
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
