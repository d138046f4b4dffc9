/*
 * Maps rows of img_quest_table, which EseBaseDb creates, to ImageQuest objects. It supports lookup
 * by id, listing and counting by collect folder, a whole-table count, and insert and delete by id.
 * Every method opens its own database handle and runs one statement. It then closes the cursor and
 * the handle before returning, so no connection is kept between calls and the methods can be
 * called in any order.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quavora.android.entity.ImageQuest;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片题库
 *	
 */
public class ImageQuestDb extends EseBaseDb {

	public ImageQuestDb(Context context) {
		super(context);
	}
	
    /**
     * These column names must match CREATE_IMG_QUEST_TABLE in EseBaseDb; a mismatch makes
     * getColumnIndexOrThrow throw when rows are read.
     */
    private String imageQuestTableName = "img_quest_table";
	
	private String imageQuestId = "_id";
	private String imageQuestPicPath = "pic_path";
	private String imageQuestPicName = "pic_name";
	private String imageQuestPicDesc = "pic_desc";
	private String imageQuestCollectFolderId = "collect_folder_id";
	private String imageQuestWebId = "web_id";
	
	// 根据imageQuestId 获取图片题目详细信息
	public ImageQuest getImageQuestById(String id){
		SQLiteDatabase mDb = this.getReadableDatabase();
        Cursor cursor =  mDb.query(
        		imageQuestTableName, new String[]{
        				imageQuestId,
        				imageQuestPicPath,
        				imageQuestPicName,
        				imageQuestPicDesc,
        				imageQuestCollectFolderId,
        				imageQuestWebId
		        		},
        		imageQuestId + "=? ", 
        		new String[] { id }, null, null, null);
        
        // Column positions are looked up once, before any row is read; a name absent from the
        // projection throws IllegalArgumentException here.
        int imageQuestIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestId); //题目id
        int imageQuestPicPathColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicPath); //图片路径
        int imageQuestPicNameColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicName); //图片名称
        int imageQuestPicDescColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicDesc); //图片描述
        int imageQuestCollectFolderIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestCollectFolderId); //题目所属文件夹id
        int imageQuestWebIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestWebId); //题目所属用户id
        ImageQuest imgQuest = null;
        // _id is the primary key, so at most one row matches; with none the method returns null
        // and callers must check for it. The stored pic_path is returned as is, without the
        // BASE_PATH prefix that the folder query adds.
        if (cursor.moveToFirst()) {
        	imgQuest = new ImageQuest();
        	imgQuest.setId(cursor.getInt(imageQuestIdColumnIndex));
        	imgQuest.setWebId(cursor.getInt(imageQuestWebIdColumnIndex));
        	imgQuest.setCollectFolderId(cursor.getInt(imageQuestCollectFolderIdColumnIndex));
        	imgQuest.setPicPath(cursor.getString(imageQuestPicPathColumnIndex));
        	imgQuest.setPicName(cursor.getString(imageQuestPicNameColumnIndex));
        	imgQuest.setPicDesc(cursor.getString(imageQuestPicDescColumnIndex));
        }
		cursor.close();
		mDb.close();
		return imgQuest;
	}
	
	//根据收集文件夹id , 获取图片题目列表
	public List<ImageQuest> queryImageQuestByCollectFolderId(String collectFolderId){
		SQLiteDatabase mDb = this.getReadableDatabase();
        Cursor cursor =  mDb.query(
        		imageQuestTableName, new String[]{
        				imageQuestId,
        				imageQuestPicPath,
        				imageQuestPicName,
        				imageQuestPicDesc,
        				imageQuestCollectFolderId,
        				imageQuestWebId
		        		},
        		imageQuestCollectFolderId + "=? ", 
        		new String[] { collectFolderId }, null, null, null);
        
        int imageQuestIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestId); //题目id
        int imageQuestPicPathColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicPath); //图片路径
        int imageQuestPicNameColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicName); //图片名称
        int imageQuestPicDescColumnIndex = cursor.getColumnIndexOrThrow(imageQuestPicDesc); //图片描述
        int imageQuestCollectFolderIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestCollectFolderId); //题目所属文件夹id
        int imageQuestWebIdColumnIndex = cursor.getColumnIndexOrThrow(imageQuestWebId); //题目所属用户id
        ImageQuest imgQuest = new ImageQuest();
        List<ImageQuest> imgQuests = new ArrayList<ImageQuest>();
        // The cursor starts before the first row, so moveToNext visits every match; no match
        // yields an empty list, never null.
        while (cursor.moveToNext()) {
        	// Each row works on the object returned by clone() of the previous entry, so list
        	// entries are separate objects only if clone builds a new instance.
        	imgQuest = imgQuest.clone();
        	imgQuest.setId(cursor.getInt(imageQuestIdColumnIndex));
        	imgQuest.setWebId(cursor.getInt(imageQuestWebIdColumnIndex));
        	imgQuest.setCollectFolderId(cursor.getInt(imageQuestCollectFolderIdColumnIndex));
        	// The stored path is appended to ImageQuest.BASE_PATH, so stored values are treated as
        	// relative to it.
        	imgQuest.setPicPath(ImageQuest.BASE_PATH + cursor.getString(imageQuestPicPathColumnIndex));
        	imgQuest.setPicName(cursor.getString(imageQuestPicNameColumnIndex));
        	imgQuest.setPicDesc(cursor.getString(imageQuestPicDescColumnIndex));
        	imgQuests.add(imgQuest);
        }
		cursor.close();
		mDb.close();
		return imgQuests;
	}
	
	/**
	 * 插入图片题目
	 * @param imageQuest
	 */
	public void insertImageQuest(ImageQuest imageQuest) {
		SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
		// Only pic_path, collect_folder_id and web_id are written. _id is left out so SQLite
		// assigns the next row id, and pic_name and pic_desc stay NULL. The row id that insert
		// returns is not used.
		ContentValues values = new ContentValues();
		values.put(imageQuestPicPath, imageQuest.getPicPath());
	    values.put(imageQuestCollectFolderId, imageQuest.getCollectFolderId());
	    values.put(imageQuestWebId, imageQuest.getWebId());
	    sqLiteDatabase.insert(imageQuestTableName, null, values);
	    sqLiteDatabase.close();
	}

	//获取该文件夹下的图片总数
	public int getImageQuestNumByCollectFolderId(String collectFolderId){
		SQLiteDatabase mDb = this.getReadableDatabase();
		// count(*) always yields exactly one row, aliased num so the column can be found by name;
		// an empty folder gives 0.
		Cursor cursor =  mDb.query(imageQuestTableName, new String[] { "count(*)  as num "},
        		imageQuestCollectFolderId + "=? ", 
        		new String[] { collectFolderId }, null, null, null);
		int numColumnIndex = cursor.getColumnIndexOrThrow("num"); //条数
		int num = 0;
		if (cursor.moveToFirst()) {
			num = cursor.getInt(numColumnIndex);
        }
		cursor.close();
		mDb.close();
		return num;
	}
	
	//获取图片库所有的图片总数
	public int getTotalImageQuestNum(){
		// Same count as the folder version but with no where clause, so every row in the table is
		// counted.
		SQLiteDatabase mDb = this.getReadableDatabase();
		Cursor cursor =  mDb.query(imageQuestTableName, new String[] { "count(*) as num"},
        		null, null, null, null, null);
		int numColumnIndex = cursor.getColumnIndexOrThrow("num"); //条数
		int num = 0;
		if (cursor.moveToFirst()) {
			num = cursor.getInt(numColumnIndex);
        }
		cursor.close();
		mDb.close();
		return num;
	}
	
	public void deleteImageQuestById(int id){
		SQLiteDatabase mDb = this.getWritableDatabase();
		String where = imageQuestId + "=?";
        // The int id is bound as text, so 7 becomes "7". An id with no row deletes nothing and
        // raises no error.
        String[] whereValue = { id + "" };
        mDb.delete(imageQuestTableName, where, whereValue);
		mDb.close();
	}
	
	
}
