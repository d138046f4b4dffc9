/*
 * Stores daily questions by grade and day in question_daily_questions_table. insert adds one
 * question row, select fetches one day's questions for a grade, and delete clears every stored
 * question.
 */
package cn.quavora.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class QuestionDailyQuestionDB extends EseBaseDb {
	
    public QuestionDailyQuestionDB(Context context) {
        super(context);
    }

    public Cursor select(String grade, String day) {
        SQLiteDatabase db = getReadableDatabase();
        String where = "grade = ? and day = ?";
        String[] whereValue = {grade, day};
        // Both grade and day must match exactly, and the cursor is returned open for the caller to
        // close.
        Cursor cursor = db.query("question_daily_questions_table", null, where, whereValue, null, null, null);
        return cursor;
    }

    public long insert(String type, String grade, String day, String content, String choice, String answer, String topic, String kname) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("grade", grade);
        cv.put("day", day);
        cv.put("content", content);
        cv.put("choice", choice);
        cv.put("answer", answer);
        cv.put("topic", topic);
        cv.put("kname", kname);
        // Returns the new row id, or -1 on failure; there is no duplicate check, so repeating a
        // call adds another row.
        long row = db.insert("question_daily_questions_table", null, cv);
        close();
        return row;
    }
    
    public void delete() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("question_daily_questions_table", null, null);
        close();
    }
}
