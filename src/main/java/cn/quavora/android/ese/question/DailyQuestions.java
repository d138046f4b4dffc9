/*
 * Shows one question per day in a WebView page, taken from a local database cache or, when the
 * cache has no row, from the server and then cached. Start-up, the previous and next buttons, the
 * date picker and the grade menu each set queryFlag ("" for today, "1" for the previous day, "2"
 * for the next day, "5" for a chosen date), show m_Dialog and run getData on a worker thread.
 * getData fills the shared q* fields, currDay and grade, then posts to
 * updateWidgetContentsHandler, so updateWidgetContents pushes those fields into the page through
 * JavaScript calls on the main thread and dismisses the dialog. Before each move,
 * savePreviousQuestion pushes the current question onto dailyQuestionsHisStack, and the back key
 * pops it to step back without reloading.
 */
package cn.quavora.android.ese.question;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.db.QuestionDailyQuestionDB;
import cn.quavora.android.entity.GradeEnum;
import cn.quavora.android.ese.EseMainActivity;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.login.LoginActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.DateUtil;
import cn.quavora.android.utils.MyStack;
import cn.quavora.android.utils.QuestionUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;
import cn.quavora.android.utils.application.GlobalSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 每日一题
 */
public class DailyQuestions extends BaseActivity {

	/** 日期 */
	private TextView tvQuestionDailyQuestionsTitle;
	/** 知识点 */
	private TextView tvQuestionDailyQuestionsKpoints;
	/** 题目详情 */
	private WebView wvQuestionDailyQuestionsContent;
	/** 上一题按钮 */
	private Button btnQuestionDailyQuestionsPre;
	/** 下一题按钮 */
	private Button btnQuestionDailyQuestionsNext;
	/** 显示答案按钮 */
	private Button btnQuestionDailyQuestionsShowAnswer;
	/** 布局 */
	private RelativeLayout relativeLayout;
	/** 图标 */
	private ImageView ivQuestionDailyQuestions;
	
	/** 题目内容 */
	private String qContent = "";
	/** 选项内容 */
	private String[] qChoices;
	/** 答案内容 */
	private String qAnswer = "";
	/** 题目类型 */
	private String qType;
	/** 题目年级 */
	private String grade;
	/** 主题内容 */
	private String qTopic = "";
	/** 知识点名称 */
	private String qKname = "";
	/** 当前日期（yyyy-MM-dd） */
	private String currDay;
	/** 开始日期 */
	private String dateBegin;
	/** 结束日期 */
	private String dateEnd;
	/** 查询标记 */
	private String queryFlag = "";
	/** 上一题堆栈 */
	private MyStack<Map<String,Object>> dailyQuestionsHisStack = new MyStack<Map<String,Object>>();
	
	/**
	 * Shown while a load runs. The button listeners check isShowing to refuse a second load while
	 * one is pending; updateWidgetContents and onPause dismiss it.
	 */
	ProgressDialog m_Dialog = null;
	/** 全屏设置 */
	private boolean isFullScreen = false;
	/** 全屏菜单项 */
	private MenuItem menuitem_fullscreen = null;
	/** 元素显示控制菜单项 */
	private MenuItem menuitem_hideWidgets = null;
	/** 是否只显示题目内容 */
	private boolean isOnlyShowQuestionNow = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_question_daily_questions);
		
		// The full-screen preference is read at start-up so the window flag matches what the menu
		// last saved.
		isFullScreen = GlobalSet.getFullscreenSet(getApplicationContext());
		// 视图全屏设置
		if (isFullScreen){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Must run before any listener is attached, because it assigns every view field. It also
		// starts loading the local HTML page whose JavaScript functions later loadUrl calls rely
		// on.
		initWidgets();
		tvQuestionDailyQuestionsTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDateDialog();
			}
		});
		btnQuestionDailyQuestionsPre.setOnClickListener(new BtnQuestionDailyQuestionsPreOnClickListener());
		btnQuestionDailyQuestionsNext.setOnClickListener(new BtnQuestionDailyQuestionsNextOnClickListener());
		btnQuestionDailyQuestionsShowAnswer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's own label holds the toggle state. "显示答案" means the answer is hidden
				// now, so this click reveals it and flips the label.
				if (((Button)v).getText().toString().equals("显示答案")){
					((Button)v).setText("隐藏答案");
					// 把答案插入到问题中，“正确答案：”的下面一行
					wvQuestionDailyQuestionsContent.loadUrl("javascript:showRightAnswer(\""
							+ StringUtil.getReplacedStringForTransfer(qAnswer)+ "\")");
					// Clears the hint once the answer is visible; the else branch puts the hint
					// back when the answer is hidden again.
					wvQuestionDailyQuestionsContent.loadUrl("javascript:setAlertMsg(\""+"\")");
				}else{
					((Button)v).setText("显示答案");
					// 隐藏正确答案
					wvQuestionDailyQuestionsContent.loadUrl("javascript:hideRightAnswer(\""
							+ StringUtil.getReplacedStringForTransfer(qAnswer)+ "\")");
					wvQuestionDailyQuestionsContent.loadUrl("javascript:setAlertMsg(\"先试着自己做一做再看答案哦~~"+"\")");
				}
			}
		});

		// 更新当前界面UI的Handler对象
		updateWidgetContentsHandler = new Handler() {
			// The Handler was created on the main thread, so this runs there. That lets getData,
			// which runs on a worker thread, trigger view updates safely by sending an empty
			// message.
			public void handleMessage(Message msg) {
				updateWidgetContents();
			}
		};

		// queryFlag is still "" at this point, so the first getData loads today's question for
		// this saved grade.
		grade = GlobalSet.getDailyQuestionGradeSet(getApplicationContext());
		// The dialog is shown on the main thread before the worker starts. The worker does the
		// database and network work and never touches views directly.
		m_Dialog = ProgressDialog.show(this, "", "加载中...", true);
        new Thread(new Runnable(){
            public void run(){ 
            	getData();
            }
        }).start();
	}
	
	/** 更新当前界面UI的Handler对象 */
	Handler updateWidgetContentsHandler;
	
	/** 初始化控件 */
	private void initWidgets() {
		tvQuestionDailyQuestionsTitle = (TextView) findViewById(R.id.tv_question_daily_questions_title);
		tvQuestionDailyQuestionsKpoints = (TextView) findViewById(R.id.tv_question_daily_questions_kpoints);
		wvQuestionDailyQuestionsContent = (WebView) findViewById(R.id.wv_question_daily_questions_content);
		btnQuestionDailyQuestionsPre = (Button) findViewById(R.id.btn_question_daily_questions_pre);
		btnQuestionDailyQuestionsNext = (Button) findViewById(R.id.btn_question_daily_questions_next);
		btnQuestionDailyQuestionsShowAnswer = (Button) findViewById(R.id.btn_question_daily_questions_show_answer);
		relativeLayout = (RelativeLayout) findViewById(R.id.rl_question_daily_questions);
		ivQuestionDailyQuestions = (ImageView) findViewById(R.id.iv_question_daily_questions);
		
		// 设置webview相关属性
		WebSettings webSettings = wvQuestionDailyQuestionsContent.getSettings();
		// 不加载cache里面的数据
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 支持javascript
		webSettings.setJavaScriptEnabled(true);
		// 加载本地页面
		wvQuestionDailyQuestionsContent.loadUrl("file:///android_asset/questionDailyQuestions.html");
	}

	/**
	 * Loads the day before the one shown.
	 */
	private class BtnQuestionDailyQuestionsPreOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A visible dialog means a load is in flight, so extra taps are ignored rather than
			// starting competing threads.
			if(m_Dialog != null && m_Dialog.isShowing()) {
				return;
			}
			// Saves the current question before getData overwrites the shared fields, so the back
			// key can return to it.
			savePreviousQuestion();
			// "1" makes getData look up currDay minus one day.
			queryFlag = "1";
			m_Dialog = ProgressDialog.show(DailyQuestions.this, "", "加载中...",
					true);
			new Thread(new Runnable() {
				public void run() {
					getData();
				}
			}).start();
		}
	}

	/**
	 * Loads the day after the one shown, but never beyond today.
	 */
	private class BtnQuestionDailyQuestionsNextOnClickListener implements
			View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (m_Dialog != null && m_Dialog.isShowing()) {
				return;
			}
			// When currDay is today or later there is no next question, so nothing happens and the
			// history stack is left unchanged.
			if (DateUtil.isDayEqualsOrExceedToday(currDay)) {
				return;
			}
			savePreviousQuestion();
			// "2" makes getData look up currDay plus one day.
			queryFlag = "2";
			m_Dialog = ProgressDialog.show(DailyQuestions.this, "", "加载中...",
					true);
			new Thread(new Runnable() {
				public void run() {
					getData();
				}
			}).start();
		}
	}
	
	/**
	 * Runs on a worker thread. It picks the target day from queryFlag: with currDay d, "1" gives d
	 * minus one day, "2" gives d plus one day, "5" gives dateBegin, and anything else gives today.
	 * It reads that grade and day from the cache, falls back to getDataFromServer on a miss, and
	 * always ends by posting the UI refresh.
	 */
	private void getData(){
		QuestionDailyQuestionDB dailyQuestionDB = new QuestionDailyQuestionDB(this);
		String day;
		if (queryFlag.equals("1")){
			day = DateUtil.getDayBeforeOrAfter(currDay, "yyyy-MM-dd", -1);
		} else if (queryFlag.equals("2")){
			day = DateUtil.getDayBeforeOrAfter(currDay, "yyyy-MM-dd", 1);
		} else if (queryFlag.equals("5")){
			day = dateBegin;
		} else {
			day = DateUtil.format(new Date(), "yyyy-MM-dd");
		}
		// An empty cursor means this grade and day were never cached, so the server is asked
		// instead.
		Cursor cursor = dailyQuestionDB.select(grade, day);
		if(cursor.getCount() == 0) {
			Log.i("xxt", "getDataFromServer");
			getDataFromServer(dailyQuestionDB);
		} else {
			cursor.moveToFirst();
			// A cached row overwrites every shared field, including currDay and grade, with the
			// stored values.
			qType = cursor.getString(cursor.getColumnIndex("type"));
			grade = cursor.getString(cursor.getColumnIndex("grade"));
			currDay = cursor.getString(cursor.getColumnIndex("day"));
			qContent = cursor.getString(cursor.getColumnIndex("content"));
			qAnswer = cursor.getString(cursor.getColumnIndex("answer"));
			qTopic = cursor.getString(cursor.getColumnIndex("topic"));
			qKname = cursor.getString(cursor.getColumnIndex("kname"));
            String tempStrChoice = cursor.getString(cursor.getColumnIndex("choice"));
            
            // Reset first, so a subjective question or a parse failure leaves null, which
            // updateWidgetContents treats as having no choices.
            qChoices = null;
            JSONObject json_questions_answer;
            try {
				json_questions_answer = new JSONObject(tempStrChoice);
				// 举个例子说下，json_questions_answer:{"F":"美洲大陆","C":"南极洲","B":"欧洲大陆","A":"亚洲大陆","D":"非洲大陆"}
	            // 按A, B, C, D排序json字符串，所以问题选项一般不会超过6个
	            if(!QuestionUtil.isSubjectiveQuestion(qType)) {
	            	// The array is sized by the key count, and each key's first letter, from A to
	            	// F, fixes its slot, so JSON key order does not matter. For example,
	            	// {"B":"x","A":"y"} gives ["A.y","B.x"].
	            	qChoices = new String[json_questions_answer.length()];
	            	Iterator<?> iter = json_questions_answer.keys();
	            	while (iter.hasNext()) {
	            		String key = (String) iter.next();
	            		switch (key.charAt(0)) {
	            		case 'A':
	            			qChoices[0] = key+"."+json_questions_answer.getString(key);
	            			break;
	            		case 'B':
	            			qChoices[1] = key+"."+json_questions_answer.getString(key);
	            			break;
	            		case 'C':
		            		qChoices[2] = key+"."+json_questions_answer.getString(key);
		            		break;
	            		case 'D':
	            			qChoices[3] = key+"."+json_questions_answer.getString(key);
	            			break;
	            		case 'E':
	            			qChoices[4] = key+"."+json_questions_answer.getString(key);
	            			break;
	            		case 'F':
		            		qChoices[5] = key+"."+json_questions_answer.getString(key);
		            		break;
	            		}
	            	}
	            }
			} catch (Exception e) {
				// A malformed choice string is only logged. The other fields read from the row
				// stay set, and the question is shown without choices.
				Log.i("xxt", e.toString());
			}
		
			if (cursor != null) {
				cursor.close();
			}
			Log.i("xxt", "getDataFromDb");
		}
		// The database is closed before the refresh is posted. The refresh is posted on every
		// path, including a server miss or a network failure.
		dailyQuestionDB.close();
	
		// DB操作时，刷新UI控件
		updateWidgetContentsHandler.sendMessage(new Message());	
	}
	
	/**
	 * Builds the POST parameters from queryFlag. "" sends only the grade. "1" and "2" also send
	 * currDay and the flag, so the server can resolve the neighbouring day. "5" sends dateBegin
	 * and dateEnd, which every caller sets to the same single day.
	 */
	private void getDataFromServer(QuestionDailyQuestionDB dailyQuestionDB){
		// 请求每日一题的url
		String questionDailyQuestionsUrl = "http://question-server.example/android/question/getDailyQuestion.do";
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if (queryFlag != null && queryFlag.equals("")) {
			nvps.add(new BasicNameValuePair("grade", grade));
		} else if (queryFlag.equals("1") || queryFlag.equals("2")) {
			nvps.add(new BasicNameValuePair("grade", grade));
			nvps.add(new BasicNameValuePair("currDay", currDay));
			nvps.add(new BasicNameValuePair("queryFlag", queryFlag));
		}else if (queryFlag.equals("5")) {
			nvps.add(new BasicNameValuePair("grade", grade));
			nvps.add(new BasicNameValuePair("dateBegin", dateBegin));
			nvps.add(new BasicNameValuePair("dateEnd", dateEnd));
			nvps.add(new BasicNameValuePair("queryFlag", queryFlag));
		}
		
		String responseContentFromServer = ServerUtil.getResponseFromServerByPost(
			questionDailyQuestionsUrl, 1, nvps);
		// A response equal to "error" is treated as a network failure.
		if (responseContentFromServer.equals("error")) { // 网络异常的时候
			// 在后台线程中调用，Toast须在UI线程中显示
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(DailyQuestions.this, "网络异常，请检查网络情况并重新登录！", Toast.LENGTH_SHORT).show();
				}
			});
			Intent intent = new Intent(this, LoginActivity.class);
			// 启动Activity
			startActivity(intent);
			finish();
		} else {
			// 解析网络返回内容
			try {
				JSONObject jsonobject = new JSONObject(responseContentFromServer);
				// Only "_rc" equal to "success" changes any field. Any other value leaves the
				// previous question and currDay in place.
				String result = jsonobject.getString("_rc");
				if (result.equals("success")) { 
					// post成功的情况
					String strDailyQuestList = jsonobject.getString("dailyQuestList");
					// currDay is moved here, only after a successful reply, using the same rule as
					// getData. A failed request therefore keeps the old day.
					if (queryFlag.equals("1")){
						currDay = DateUtil.getDayBeforeOrAfter(currDay, "yyyy-MM-dd", -1);
					} else if (queryFlag.equals("2")){
						currDay = DateUtil.getDayBeforeOrAfter(currDay, "yyyy-MM-dd", 1);
					} else if (queryFlag.equals("5")){
						currDay = dateBegin;
					} else{
						currDay = DateUtil.format(new Date(), "yyyy-MM-dd");
					}
					
					String strChoiceForDb = "";
					// An empty list clears every field. Empty qContent makes updateWidgetContents
					// show the rest-day prompt. The empty row is still inserted into the database,
					// so later visits to that day hit the cache and show the same prompt without
					// asking the server.
					if (strDailyQuestList == null || strDailyQuestList.trim().equals("[]")){
						qContent = "";
						qChoices = null;
						qAnswer = "";
						qType = "";
						qTopic = "";
						qKname = "";
					}else{
						// Only the first question in the returned list is used.
						JSONObject tempJsonObject = (JSONObject)new JSONArray(jsonobject.getString("dailyQuestList")).opt(0);
						qContent = tempJsonObject.getString("qcontent");
						qAnswer = tempJsonObject.getString("answer");
						qType = tempJsonObject.getString("qtype");
						qTopic = tempJsonObject.getString("topic");
						qKname = tempJsonObject.getString("kname");
						// The raw choice JSON is stored in the database unchanged, so getData can
						// rebuild qChoices from it in the same way.
						strChoiceForDb = tempJsonObject.getString("qchoice");
						JSONObject json_questions_answer = new JSONObject(tempJsonObject.getString("qchoice"));
						// 按A, B, C, D排序json字符串，所以问题选项一般不会超过6个
						if(!QuestionUtil.isSubjectiveQuestion(qType)) {
			            	qChoices = new String[json_questions_answer.length()];
			            	Iterator<?> iter = json_questions_answer.keys();
			            	while (iter.hasNext()) {
			            		String key = (String) iter.next();
			            		switch (key.charAt(0)) {
			            		case 'A':
			            			qChoices[0] = key+"."+json_questions_answer.getString(key);
			            			break;
			            		case 'B':
			            			qChoices[1] = key+"."+json_questions_answer.getString(key);
			            			break;
			            		case 'C':
				            		qChoices[2] = key+"."+json_questions_answer.getString(key);
				            		break;
			            		case 'D':
			            			qChoices[3] = key+"."+json_questions_answer.getString(key);
			            			break;
			            		case 'E':
			            			qChoices[4] = key+"."+json_questions_answer.getString(key);
			            			break;
			            		case 'F':
				            		qChoices[5] = key+"."+json_questions_answer.getString(key);
				            		break;
			            		}
			            	}
			            } else {
			               qChoices = null;
			               // For subjective questions the answer is read from key "H" of the
			               // choice object, replacing the qanswer value read above.
			               qAnswer = json_questions_answer.getString("H"); // 主观题的答案用H存储
			            }
					
					}
					// 将每日一题插入到DB
					dailyQuestionDB.insert(qType, grade, currDay, qContent, strChoiceForDb, qAnswer, qTopic, qKname);
				}
			} catch (Exception e) {
				// A JSON error is only logged. Fields assigned before the error keep their new
				// values, and nothing is inserted into the database.
				Log.i("xxt", e.toString());
			}
		
		}
	}
	
	/** 
	 * 更新DB的数据到UI界面上
	 */
	private void updateWidgetContents(){
		// The title shows the date followed by its weekday from DateUtil. Tapping it opens the
		// date picker.
		tvQuestionDailyQuestionsTitle.setText(currDay+"("+ DateUtil.getWeekDay(currDay) +")");
		// grade must parse as an int that GradeEnum recognises. Both the menu values and the
		// stored setting flow through here.
		String strGrade = GradeEnum.getGradeById(Integer.parseInt(grade)).getName();
		tvQuestionDailyQuestionsKpoints.setText(strGrade + " > " + qTopic + " > " + qKname);
		// 题目内容
		String alertMsg;
		// Empty content means the server had no question for that day, which is handled by the
		// else branch.
		if (!qContent.equals("")){
			// For today or a later day, the hint gives the day after currDay as the day the answer
			// is published.
			if (DateUtil.isDayEqualsOrExceedToday(currDay)){
				alertMsg = "本答案将在'" + DateUtil.getDayBeforeOrAfter(currDay, "yyyy-MM-dd", 1) + "'公布";
			}else{
				alertMsg = "先试着自己做一做再看答案哦~~";
			}
			wvQuestionDailyQuestionsContent.loadUrl("javascript:setAlertMsg(\""+alertMsg+"\")");
			wvQuestionDailyQuestionsContent.loadUrl("javascript:setQuestionContent(\""
							+ StringUtil.getReplacedStringForTransfer(qContent)+ "\")");
			// 先删除所有选项,然后重新插入
			wvQuestionDailyQuestionsContent.loadUrl("javascript:removeAllChoiceContent()");
			// 选项内容
			if(qChoices != null && qChoices.length > 0) {
				// The choices are escaped and appended in slot order A to F, after the old ones
				// were removed, so switching questions never leaves stale choices.
				for(int i=0; i < qChoices.length; i++) {
					String answerChoiceContent = StringUtil.getReplacedStringForTransfer(qChoices[i]);
					
					wvQuestionDailyQuestionsContent.loadUrl("javascript:addChoice(\""
							+ answerChoiceContent + "\")");
				}
			}
			// 隐藏正确答案
			wvQuestionDailyQuestionsContent.loadUrl("javascript:hideRightAnswer(\""
					+ StringUtil.getReplacedStringForTransfer(qAnswer)+ "\")");
			// This is set first but can be overridden further down, where a day that is today or
			// later hides the show-answer button again.
			btnQuestionDailyQuestionsShowAnswer.setVisibility(View.VISIBLE);
			btnQuestionDailyQuestionsShowAnswer.setText("显示答案");
		}else{
			String prompt = "<font color='red'>每日一题双休日也要休息哦，" +
								"下周再见！</font>";
			wvQuestionDailyQuestionsContent.loadUrl("javascript:setAlertMsg(\""+"\")");
			wvQuestionDailyQuestionsContent.loadUrl("javascript:setQuestionContent(\""
					+ StringUtil.getReplacedStringForTransfer(prompt)+ "\")");
			// 先删除所有选项
			wvQuestionDailyQuestionsContent.loadUrl("javascript:removeAllChoiceContent()");
			btnQuestionDailyQuestionsShowAnswer.setVisibility(View.INVISIBLE);
		}

		//是否应该隐藏“下一题”按钮
		if (DateUtil.isDayEqualsOrExceedToday(currDay)){
			// The show-answer button is hidden here too, because that day's answer is not yet
			// published.
			btnQuestionDailyQuestionsNext.setVisibility(View.INVISIBLE);
			btnQuestionDailyQuestionsShowAnswer.setVisibility(View.INVISIBLE);
		}else{
			btnQuestionDailyQuestionsNext.setVisibility(View.VISIBLE);
		}
		//是否应该隐藏“上一题”按钮
		if (DateUtil.isDayExceedNow(currDay)){
			// The previous button is hidden whenever DateUtil.isDayExceedNow reports true for
			// currDay.
			btnQuestionDailyQuestionsPre.setVisibility(View.INVISIBLE);
		}else{
			btnQuestionDailyQuestionsPre.setVisibility(View.VISIBLE);
		}
		
		// The dialog is dismissed only after all contents are applied. While it shows, the buttons
		// refuse new loads.
		if(m_Dialog != null && m_Dialog.isShowing()) {
			m_Dialog.dismiss();
		}
	}

	/** 查看每日一题现场处理 */
	private void savePreviousQuestion() {
		// Only a question with non-blank content is saved, so rest-day prompts are never pushed
		// onto the stack. The date and grade are saved as well, so back restores the title and
		// knowledge-point line too.
		if (qContent != null && qContent.trim().length() > 0) {
			Map<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("qContent", qContent);
			tempMap.put("qChoices", qChoices);
			tempMap.put("qAnswer", qAnswer);
			tempMap.put("qType", qType);
			tempMap.put("qTopic", qTopic);
			tempMap.put("qKname", qKname);
			tempMap.put("currDay", currDay);
			tempMap.put("grade", grade);
			dailyQuestionsHisStack.push(tempMap);
		}
	}
	
	/** 删除本地题目 */
	private void delLocalQuestions() {
		// Clears every cached question, so each later load goes back to the server.
		QuestionDailyQuestionDB dailyQuestionDB = new QuestionDailyQuestionDB(this);
		dailyQuestionDB.delete();
	}
	
	/** 显示datePicker */
	private void showDateDialog(){
		// The picker opens on today's date.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		DatePickerDialog dialog = new MyDatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// "5" makes getData and getDataFromServer use dateBegin and dateEnd.
						queryFlag = "5";
						// Builds yyyy-MM-dd with zero padding. monthOfYear is zero-based, so
						// monthOfYear 2 and dayOfMonth 5 give "-03-05".
						String dateSet = year + "-"
								+ (((monthOfYear + 1) > 9) ? (monthOfYear + 1)
										: ("0" + (monthOfYear + 1))) + "-"
								+ ((dayOfMonth > 9) ? dayOfMonth : ("0" + dayOfMonth));
						// A date later than now is rejected with an information dialog, and no
						// load starts.
						boolean isDayExceedNow = DateUtil.isDayExceedNow(dateSet);
						if(isDayExceedNow) {
							new AlertDialog.Builder(DailyQuestions.this)
							.setTitle("提示")
							.setMessage("您选择的日期("+dateSet+")超过今天，无法查看该天的题目？")
							.setPositiveButton(
								"确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								}
							).show();
						} else {
							savePreviousQuestion();
							// Begin and end are the same, so the server is asked for a single day.
							dateEnd = dateBegin = dateSet;
							m_Dialog = ProgressDialog.show(DailyQuestions.this, "", "加载中...",
									true);
							new Thread(new Runnable() {
								public void run() {
									getData();
								}
							}).start();
						}
						
					}
				}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DATE));

		dialog.show();
	}
	
	// 设置view widgets为显示状态
	private void showViewWidgets(){	
		// The flag is read by onCreateOptionsMenu to choose the menu item's label when the menu is
		// rebuilt.
		isOnlyShowQuestionNow = false; // 当前显示工具栏
		tvQuestionDailyQuestionsTitle.setVisibility(View.VISIBLE);
		tvQuestionDailyQuestionsKpoints.setVisibility(View.VISIBLE);
		relativeLayout.setVisibility(View.VISIBLE);
		ivQuestionDailyQuestions.setVisibility(View.VISIBLE);
	}
	// 设置view widgets为隐藏状态
	private void hideViewWidgets(){
		// GONE rather than INVISIBLE, so the WebView can take the freed space.
		isOnlyShowQuestionNow = true; // 当前显示隐藏状态
		tvQuestionDailyQuestionsTitle.setVisibility(View.GONE);
		tvQuestionDailyQuestionsKpoints.setVisibility(View.GONE);
		relativeLayout.setVisibility(View.GONE);
		ivQuestionDailyQuestions.setVisibility(View.GONE);
	}
	
	/** 重载onKeyDown方法，实现回退处理 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果是返回键
			// A null from pop is treated as an empty history, so back leaves for the main feature
			// list.
			Map<String,Object> dailyQuestionMap = dailyQuestionsHisStack.pop();
			if (dailyQuestionMap == null){
				Intent intent = new Intent(this, EseMainActivity.class);
				// 启动Activity
				startActivity(intent);
				finish();
			}else{
				qContent = (String)dailyQuestionMap.get("qContent");
				qChoices = (String[])dailyQuestionMap.get("qChoices");
				qAnswer = (String)dailyQuestionMap.get("qAnswer");
				qType = (String)dailyQuestionMap.get("qType");
				qTopic = (String)dailyQuestionMap.get("qTopic");
				qKname = (String)dailyQuestionMap.get("qKname");
				currDay  = (String)dailyQuestionMap.get("currDay");
				grade = (String)dailyQuestionMap.get("grade");
				// The question is restored straight from the saved map, with no database or
				// network access and without the progress dialog.
				updateWidgetContents();
			}
			return true;
		} else {
			// Keys other than back keep their default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 该方法在横竖屏切换时会调用 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else {
			@SuppressWarnings("unused")
			int orientation = getResources().getConfiguration().orientation;
		}
	}
	
	/**
	 * Dismisses the dialog so it does not stay attached while the activity is paused.
	 */
	public void onPause() {
		super.onPause();
		if(m_Dialog != null && m_Dialog.isShowing()) {
			m_Dialog.dismiss();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids run from Menu.FIRST+0 to Menu.FIRST+6, and onOptionsItemSelected matches on
		// exactly these values.
		menu.add(Menu.NONE, Menu.FIRST + 0, 1, R.string.str_menu_select_grade).setIcon(R.drawable.ese_menu_select_grade);
		menu.add(Menu.NONE, Menu.FIRST + 1, 2, R.string.str_menu_select_date).setIcon(R.drawable.ese_menu_select_date);
		if (isOnlyShowQuestionNow) { // 如果当前显示为隐藏状态
			// The two toggling items are kept in fields so onOptionsItemSelected can swap their
			// title and icon in place.
			menuitem_hideWidgets = menu.add(Menu.NONE, Menu.FIRST + 2, 3, R.string.str_menu_show_widgets)
			.setIcon(R.drawable.ese_menu_show_view_widgets);
		} else {
			menuitem_hideWidgets = menu.add(Menu.NONE, Menu.FIRST + 2, 3, R.string.str_menu_only_view_question)
			.setIcon(R.drawable.ese_menu_hide_view_widgets);
		}
		if (isFullScreen) { // 如果当前显示为全屏状态
			menuitem_fullscreen = menu.add(Menu.NONE, Menu.FIRST + 3, 4, R.string.str_menu_fullscreen_out).setIcon(R.drawable.menu_out_fullscreen);
		} else {
			menuitem_fullscreen = menu.add(Menu.NONE, Menu.FIRST + 3, 4, R.string.str_menu_fullscreen_in).setIcon(R.drawable.menu_in_fullscreen);
		}
		menu.add(Menu.NONE, Menu.FIRST + 4, 5, R.string.str_menu_goto_feature_list).setIcon(R.drawable.ese_menu_back_mainfeatures);
		menu.add(Menu.NONE, Menu.FIRST + 5, 6, R.string.str_menu_empty_local_store).setIcon(R.drawable.ese_menu_empty_viewhis);
		menu.add(Menu.NONE, Menu.FIRST + 6, 7, R.string.str_menu_quit).setIcon(R.drawable.menu_quit);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST + 0: { // 选择年级菜单项
				// The chosen index sets grade: the first entry gives "21" and the second gives
				// "22". The new grade is saved to settings, and the same day is reloaded through
				// flag "5".
				final String[] grades = new String[] { "七年级", "八年级" };
				new AlertDialog.Builder(DailyQuestions.this)
				.setTitle("选择年级")
				.setItems(grades, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							grade = "21";
							break;
						case 1:
							grade = "22";
							break;
						}
						// 查询该天年级的题目
						queryFlag = "5";
						// Reloads the day already shown, now for the new grade.
						dateEnd = dateBegin = currDay;
						GlobalSet.setDailyQuestionGradeSet(getApplicationContext(), grade);
						m_Dialog = ProgressDialog.show(DailyQuestions.this, "", "加载中...",
								true);
						new Thread(new Runnable() {
							public void run() {
								getData();
							}
						}).start();
						dialog.dismiss();
					}
				}).show();
				break;
			}
			case Menu.FIRST + 1: { // 选择时间菜单项
				showDateDialog();
				break;
			}
			case Menu.FIRST + 2: { // 元素显示控制菜单项
				if (isOnlyShowQuestionNow){
					showViewWidgets();
					menuitem_hideWidgets.setTitle(R.string.str_menu_only_view_question);
					menuitem_hideWidgets.setIcon(R.drawable.ese_menu_hide_view_widgets);
				} else {
					hideViewWidgets();
					menuitem_hideWidgets.setTitle(R.string.str_menu_show_widgets);
					menuitem_hideWidgets.setIcon(R.drawable.ese_menu_show_view_widgets);
				}
				break;
			}
			case Menu.FIRST + 3: { // 全屏状态设置菜单项
				if (isFullScreen) { // 当前为全屏状态，按菜单返回非全屏状态
					// Leaving full screen clears the flag through the window attributes and also
					// clears FLAG_LAYOUT_NO_LIMITS. The preference is saved so onCreate restores
					// the choice.
					WindowManager.LayoutParams attrs = getWindow().getAttributes();
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
					getWindow().setAttributes(attrs);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					GlobalSet.setFullscreenSet(getApplicationContext(), false);
					isFullScreen = false;
					menuitem_fullscreen.setTitle(R.string.str_menu_fullscreen_in);
					menuitem_fullscreen
							.setIcon(R.drawable.menu_in_fullscreen);
				} else { // 当前为非全屏状态，按菜单进入全屏状态
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					GlobalSet.setFullscreenSet(getApplicationContext(), true);
					isFullScreen = true;
					menuitem_fullscreen
							.setTitle(R.string.str_menu_fullscreen_out);
					menuitem_fullscreen
							.setIcon(R.drawable.menu_out_fullscreen);
				}
				break;
			}
			case Menu.FIRST + 4: { // 返回主功能列表界面菜单项
				Intent intent = new Intent(this, EseMainActivity.class);
				// 启动Activity
				startActivity(intent);
				finish();
				break;
			}
			case Menu.FIRST + 5:{ 
				// Asks for confirmation first. Only the positive button deletes the cached
				// questions.
				new AlertDialog.Builder(DailyQuestions.this)
				.setTitle("提示")
				.setMessage("每日一题中的‘本地试题’，可以在您将访问过的数据存在您的手机上，减少网络访问。\n" +
						"建议您在遇到问题时再进行‘清空’操作。")
				.setPositiveButton(
					"清空", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							delLocalQuestions();
						}
					}
				)
				.setNegativeButton(
					"不清空", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();					
						}
					}
				)
				.show();
				break;
			}
			case Menu.FIRST + 6: { // 退出程序
				// CommonUtil builds the exit confirmation dialog.
				AlertDialog dialog = CommonUtil.getExitAlertDialog(this);
				dialog.show();
				break;
			}
		}
		// Every branch falls through to the superclass result rather than returning true.
		return super.onOptionsItemSelected(item);
	}
	
	/** 自定义DatePickerDialog类 */
	class MyDatePickerDialog extends DatePickerDialog {

		/**
		 * Passes an explicit theme straight to DatePickerDialog.
		 */
		public MyDatePickerDialog(Context context, int theme,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, theme, callBack, year, monthOfYear, dayOfMonth);
		}

		/**
		 * This is the constructor showDateDialog uses. It relabels the positive button "确定" and
		 * keeps the dialog itself as the click listener, so the date-set callback still fires.
		 */
		public MyDatePickerDialog(Context context, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			setButton(BUTTON_POSITIVE, "确定", this);
		}

	}
}
