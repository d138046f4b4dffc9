/*
 * Shows a graded paper one question at a time. An AsyncTask posts the paper id to the server and
 * parses the JSON reply into one map per question, then fills a WebView, the title and score
 * labels, and a question spinner. The WebView loads a local HTML page once, and each question is
 * drawn by calling that page's JavaScript functions from updateWidgetContents, which reads the map
 * at index currentQuesSeq. The previous and next buttons and the spinner all move currentQuesSeq
 * and redraw. onlyFaultFlag decides whether correctly answered questions are dropped from the
 * list; switching it restarts this activity with the flag flipped, unless the recorded score
 * equals the paper's full score.
 */
package cn.quavora.android.ese.paper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.PaperViewHisDB;
import cn.quavora.android.entity.QuestionTypeEnum;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.QuestionUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaperViewReport extends BaseActivity {
	private String paperId = "";
	/**
	 * When true, correctly answered questions are left out of paperQuestionsList, so only wrong
	 * ones can be browsed.
	 */
	private boolean onlyFaultFlag;
	private ProgressDialog m_Dialog;
	private TextView tvPaperViewReportTitle;
	private TextView tvPaperViewReportScore;
	private TextView tvPaperViewReportQuestionSeq;
	private WebView wvPaperViewReportQuestionContent;
	private Button btnPaperViewReportPre;
	private Button btnPaperViewReportNext;
	private Button btnBack;
	private Button btnQuestOnlyFault;
	
	/**
	 * Holds the qseq labels of every question whose isRight was "1". It is filled even for
	 * questions skipped in wrong-only mode, so it always covers the whole paper.
	 */
	private List<String> rightQuestionsList;
	
	private Spinner spinnerPaperViewReportQuestionsNum = null; // 问题序号下拉框
	/**
	 * Spinner labels built as "第" + qseq + "题", one per entry of paperQuestionsList and in the
	 * same order, so a spinner position equals a list index.
	 */
	List<String> questionsNumList = new ArrayList<String>();
	
	private String pTitle = "";
	/**
	 * pScore is the paper's full score and rScore the recorded score. Both start as "", so before
	 * loading finishes they compare equal and the wrong-only switch only shows the no-fault toast.
	 */
	private String pScore = "";
	/**
	 * Total question count taken from the paper structure's qNum, not from the size of the loaded
	 * list.
	 */
	private int pQuestionsNum;
	private List<Map<String, Object>> paperQuestionsList = null;
	private String rScore = "";
	
	/**
	 * currentQuestionSequence is the server's qseq label of the shown question, while
	 * currentQuesSeq is its index into paperQuestionsList and the spinner.
	 */
	private String currentQuestionSequence = "";
	private int currentQuesSeq = 0;
	private String currentQuesScore = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = new Bundle();
		bundle = this.getIntent().getExtras();
		paperId = bundle.getString("paperId");
		onlyFaultFlag = bundle.getBoolean("onlyFaultFlag",false);
		// Only a first display value; onPostExecute overwrites pTitle with the server's title,
		// which matters because a restart through the switch button does not pass "title".
		pTitle = bundle.getString("title");
		
		this.setContentView(R.layout.ese_paper_view_report);
		
		tvPaperViewReportTitle = (TextView)findViewById(R.id.tv_paper_view_report_title);
		tvPaperViewReportScore = (TextView)findViewById(R.id.tv_paper_view_report_score);
		tvPaperViewReportQuestionSeq = (TextView)findViewById(R.id.tv_paper_view_report_question_seq);
		wvPaperViewReportQuestionContent = (WebView)findViewById(R.id.wv_paper_view_report_question_content);
		spinnerPaperViewReportQuestionsNum = (Spinner)findViewById(R.id.spinner_paper_view_report_questions_num);
		btnPaperViewReportPre = (Button)findViewById(R.id.btn_paper_view_report_pre);
		btnPaperViewReportNext = (Button)findViewById(R.id.btn_paper_view_report_next);
		btnBack = (Button)findViewById(R.id.btn_back);
		btnQuestOnlyFault = (Button)findViewById(R.id.btn_quest_only_fault);
		// In wrong-only mode the same button switches back to all questions, so its label is
		// changed.
		if(onlyFaultFlag){
			btnQuestOnlyFault.setText(R.string.str_menu_quest_all);
		}
		WebSettings webSettings = wvPaperViewReportQuestionContent.getSettings(); 
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
        webSettings.setJavaScriptEnabled(true) ;  // 允许使用javaScript 
        wvPaperViewReportQuestionContent.loadUrl("file:///android_asset/paperViewReport.html"); //设置访问连接  
		//button监听器
		btnPaperViewReportPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The index is changed before setSelection, so the spinner listener sees an equal
				// position and skips a second redraw.
				if(currentQuesSeq >= 1){
					currentQuesSeq--;
					spinnerPaperViewReportQuestionsNum.setSelection(currentQuesSeq);
					updateWidgetContents();
				}
			}
		});
		btnPaperViewReportNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upper bound is pQuestionsNum from qNum, while the button's visibility in
				// updateWidgetContents follows the list size.
				if(currentQuesSeq < pQuestionsNum-1){
					currentQuesSeq++;
					spinnerPaperViewReportQuestionsNum.setSelection(currentQuesSeq);
					updateWidgetContents();
				}
			}
		});
		spinnerPaperViewReportQuestionsNum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	// The guard avoids redrawing twice: setting the adapter fires a selection at
            	// position 0 while currentQuesSeq is already 0, and the buttons set currentQuesSeq
            	// before calling setSelection.
            	if(currentQuesSeq != position){
	                currentQuesSeq = position;
	                updateWidgetContents();
            	}
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnQuestOnlyFault.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Equal scores mean full marks, so there is no wrong question to show; otherwise
				// the activity is restarted with the opposite flag.
				if(pScore != null && pScore.equals(rScore)){
					CommonUtil.displayToastShort(PaperViewReport.this, getString(R.string.str_no_fault));
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("paperId", paperId);
					bundle.putBoolean("onlyFaultFlag", !onlyFaultFlag);
					CommonUtil.changeActivity(PaperViewReport.this, PaperViewReport.class, bundle);
				}
			}
		});
		// The network load runs last, after every listener exists; widgets stay empty until
		// onPostExecute fills them.
		new InitDataTask().execute();
	}
	
	/**
	 * Builds the spinner adapter over questionsNumList; it must run after loading, because
	 * getDropDownView reads rightQuestionsList, which is null until then.
	 */
	private void initSpinner() {
		ArrayAdapter<String> adapterSpinnerQuestionsNum = new ArrayAdapter<String>(
				this, R.layout.ese_spinner_text, questionsNumList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				// A fresh row is inflated for each call and convertView is not reused, so each
				// row's colour and icon come straight from the current data.
				View pView = LayoutInflater.from(PaperViewReport.this).inflate(
						R.layout.ese_paper_view_report_spinner_questions,
						null);
				RelativeLayout rlPaperViewReportSpinQueses = (RelativeLayout) pView.findViewById(R.id.rl_paper_view_report_spinner_questions);
				TextView tvPaperViewReportSpinQueses = (TextView) pView.findViewById(R.id.tv_paper_view_report_spinner_questions);
				tvPaperViewReportSpinQueses.setTextColor(Color.BLACK);
				tvPaperViewReportSpinQueses.setTextSize(18f);
				tvPaperViewReportSpinQueses.setPadding(10, 15, 15, 10);
				String currentDropDownContent = questionsNumList.get(position);
				tvPaperViewReportSpinQueses.setText(currentDropDownContent);
				
				ImageView ivPaperViewReportSpinQueses = (ImageView)pView.findViewById(R.id.iv_paper_view_report_spinner_questions);
				// Strips the first and last character of the label to get back the qseq: "第5题"
				// gives "5", which is then looked up among the right answers.
				String seqQuestion_GetDropDownView = currentDropDownContent.substring(1, (currentDropDownContent.length()-1));
				if(rightQuestionsList.contains(seqQuestion_GetDropDownView)){
					ivPaperViewReportSpinQueses.setImageResource(R.drawable.ese_item_icon_right);
					rlPaperViewReportSpinQueses.setBackgroundColor(getResources().getColor(R.color.orange));
				}else{
					ivPaperViewReportSpinQueses.setImageResource(R.drawable.ese_item_icon_wrong);
					rlPaperViewReportSpinQueses.setBackgroundColor(getResources().getColor(R.color.gray));
				}
				return pView;
			}
		};
		adapterSpinnerQuestionsNum
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPaperViewReportQuestionsNum.setAdapter(adapterSpinnerQuestionsNum);
	}
	
	/**
	 * Redraws everything for index currentQuesSeq. The page's choices are cleared first and then
	 * rebuilt, so switching questions never leaves old options on screen.
	 */
	private void updateWidgetContents(){
		if (paperQuestionsList != null&& paperQuestionsList.size() > 0 && paperQuestionsList.get(currentQuesSeq) != null) {
			Map<String, Object> tempMap = paperQuestionsList.get(currentQuesSeq);
			currentQuestionSequence = (String) tempMap.get("question_sequence");
			String currentQuesContent = (String) tempMap.get("question_content");
			currentQuesScore = (String) tempMap.get("current_ques_score");
			String currentQuestionKpoints = (String) tempMap.get("kpoints");
			String currentQuestionType = (String) tempMap.get("question_type");
			
			// Prefixes a bold header; for qseq "3" worth "5" points the content starts with
			// "<b>3.(本小题5分)</b>".
			currentQuesContent = "<b>" + currentQuestionSequence +".(本小题" + currentQuesScore + "分)</b>" + currentQuesContent;
			//加载出题目正文
			wvPaperViewReportQuestionContent.loadUrl("javascript:setQuestionContent(\"" + StringUtil.getReplacedStringForTransfer(currentQuesContent) + "\")");
			
			//加载客观题选项内容
			Map<String, Object> questionAnswerMap = (Map) tempMap.get("question_answers");
			wvPaperViewReportQuestionContent.loadUrl("javascript:removeAllChoiceContent()"); //删除webView上的现有选项
			if (!QuestionUtil.isSubjectiveQuestion(currentQuestionType)) {
				// Choices are sorted by the first letter of their key into slots A to F, since the
				// HashMap gives no order; four keys A–D fill slots 0 to 3.
				String[] questionAnswerArray = new String[questionAnswerMap.size()];
				Iterator<?> iter = questionAnswerMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> thisEntry = (Map.Entry<String, String>) iter.next();
					String key = thisEntry.getKey();
					String value = thisEntry.getValue();
					switch (key.charAt(0)) {
						case 'A':
							questionAnswerArray[0] = key + "." + value;
							break;
						case 'B':
							questionAnswerArray[1] = key + "." + value;
							break;
						case 'C':
							questionAnswerArray[2] = key + "." + value;
							break;
						case 'D':
							questionAnswerArray[3] = key + "." + value;
							break;
						case 'E':
							questionAnswerArray[4] = key + "." + value;
							break;
						case 'F':
							questionAnswerArray[5] = key + "." + value;
							break;
					}
				}
				String questionUserChoice = (String) tempMap.get("question_user_choice"); // 学生做的题目答案
				for (int i = 0; i < questionAnswerArray.length; i++) {
					// The option letter is the first character of "key.value", and it is compared
					// with the user's answer to mark that option as chosen (1) or not (0).
					String answerChoiceValue = questionAnswerArray[i].substring(0, 1); // 选项编号
					String answerChoiceContent = StringUtil.getReplacedStringForTransfer(questionAnswerArray[i]); // 选项内容
					int isChecked = answerChoiceValue.equals(questionUserChoice) ? 1 : 0;
					wvPaperViewReportQuestionContent.loadUrl("javascript:addChoice(\"" + answerChoiceContent + "\"," + isChecked + ")");
				}
				
				String currentQuestionRightAnswer = StringUtil.getReplacedStringForTransfer((String)tempMap.get("question_answer"));
				wvPaperViewReportQuestionContent.loadUrl("javascript:setRightAnswer(\"" + currentQuestionRightAnswer + "\")");
				
				// Right or wrong is taken from rightQuestionsList by qseq, not from the question
				// map, and passed to the page as 1 or 0.
				int i = rightQuestionsList.contains(currentQuestionSequence) ? 1:0;
				wvPaperViewReportQuestionContent.loadUrl("javascript:setAnswerRIghtOrWrong(" + i + ")");
				
			} else {
				// Subjective questions show the prepared reference answer and the score the user
				// got, with no choice list.
				String currentQuestionRightAnswer = StringUtil.getReplacedStringForTransfer((String)tempMap.get("current_ques_answer"));
				wvPaperViewReportQuestionContent.loadUrl("javascript:setRightAnswer(\"" + currentQuestionRightAnswer + "\")");
				wvPaperViewReportQuestionContent.loadUrl("javascript:setSubjectQuestionScore(\"" + StringUtil.getReplacedStringForTransfer((String)tempMap.get("question_user_score")) + "\")");
			}
			
			
			// Shows the position as label over total, such as "第3/20题 (type)", where the total is
			// pQuestionsNum.
			tvPaperViewReportQuestionSeq.setText("第" + currentQuestionSequence + "/" + pQuestionsNum + "题 (" + currentQuestionType + ")");
			wvPaperViewReportQuestionContent.loadUrl("javascript:setKpoints(\"" + StringUtil.getReplacedStringForTransfer(currentQuestionKpoints) + "\")");
		}
		// Previous is hidden on the first entry and Next on the last entry of the loaded list.
		if(currentQuesSeq > 0){
			btnPaperViewReportPre.setVisibility(View.VISIBLE);
		}else{
			btnPaperViewReportPre.setVisibility(View.INVISIBLE);
		}
		if(currentQuesSeq < paperQuestionsList.size()-1){
			btnPaperViewReportNext.setVisibility(View.VISIBLE);
		}else{
			btnPaperViewReportNext.setVisibility(View.INVISIBLE);
		}
	}
	
	//activity生命周期执行的逻辑
	@Override
	public void onPause() {
		super.onPause();
		// The loading dialog is closed when the activity pauses, so it is not left attached to a
		// window that is going away.
		if (m_Dialog != null && m_Dialog.isShowing())
			m_Dialog.dismiss();
	}
	/**
	 * 菜单相关逻辑
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The first item's text follows the current mode, matching the switch button's label.
		if(onlyFaultFlag){
			menu.add(0, Menu.FIRST, 1,R.string.str_menu_quest_all).setIcon(R.drawable.ese_menu_show_view_widgets);
		}else{
			menu.add(0, Menu.FIRST, 1,R.string.str_menu_quest_only_fault).setIcon(R.drawable.ese_menu_hide_view_widgets);
		}
		// isFullScreen comes from BaseActivity and decides which full-screen label is offered.
		if (isFullScreen) {
			menu.add(0, Menu.FIRST + 1, 2, R.string.str_menu_fullscreen_out).setIcon(R.drawable.menu_out_fullscreen);
		} else {
			menu.add(0, Menu.FIRST + 1, 2, R.string.str_menu_fullscreen_in).setIcon(R.drawable.menu_in_fullscreen);
		}
		menu.add(0, Menu.FIRST + 2, 3,R.string.str_menu_quit).setIcon(R.drawable.menu_quit);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case Menu.FIRST:{
				// Leaving wrong-only mode needs no check; entering it is refused with a toast when
				// the recorded score equals the full score.
				if(onlyFaultFlag){
					Bundle bundle = new Bundle();
					bundle.putString("paperId", paperId);
					bundle.putBoolean("onlyFaultFlag", !onlyFaultFlag);
					CommonUtil.changeActivity(this, PaperViewReport.class, bundle);
				}else{
					if(pScore != null && pScore.equals(rScore)){
						CommonUtil.displayToastShort(this, getString(R.string.str_no_fault));
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("paperId", paperId);
						bundle.putBoolean("onlyFaultFlag", !onlyFaultFlag);
						CommonUtil.changeActivity(this, PaperViewReport.class, bundle);
					}
				}
			}break;
			case Menu.FIRST + 1:{
				// The helper's return value becomes the new full-screen state, so the next menu
				// build shows the matching label.
				isFullScreen = CommonUtil.setOrCancelFullScreenForMenu(this, item, !isFullScreen);
			}break;
			case Menu.FIRST + 2:{
				AlertDialog dialog = CommonUtil.getExitAlertDialog(this);
				dialog.show();
			}break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	
	private class InitDataTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable; onPostExecute and onPause both dismiss it.
			m_Dialog = ProgressDialog.show(PaperViewReport.this, "请等待","加载中……", true, true);
		}
		@Override
		protected String doInBackground(Void... params) {
			String paperQuestionsInfoUrl = getResources().getString(R.string.url_paper_view_report);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("pid",paperId));
			// Posts the paper id as "pid" and returns the raw response text for onPostExecute to
			// parse on the UI thread.
			String responseContentFromServer = ServerUtil.getResponseFromServerByPost(paperQuestionsInfoUrl,1,nvps);
			return responseContentFromServer;
		}

		@Override
		protected void onPostExecute(String result) {
			m_Dialog.dismiss();
			JSONObject jsonobject;
			try {
				jsonobject = new JSONObject(result);
					// Only a "_rc" of "success" fills the screen; any other code leaves the
					// widgets empty, and a JSONException is only printed.
					if("success".equals(jsonobject.getString("_rc"))){
						JSONObject jsonResultMap = new JSONObject(jsonobject.getString("resultMap"));
						JSONObject jsonPaperInfo = new JSONObject(jsonResultMap.getString("paper_info"));
						pTitle = jsonPaperInfo.getString("title");
						String qStructure = jsonPaperInfo.getString("structure");
						JSONObject jsonQStructure = new JSONObject(qStructure);
						// Integer.parseInt throws NumberFormatException if qNum is not a decimal
						// integer string.
						pQuestionsNum = Integer.parseInt(jsonQStructure.getString("qNum"));
						pScore = jsonPaperInfo.getString("pscore");
						rightQuestionsList = new ArrayList<String>();
						
						
						JSONArray jsonPaperQuestionList = new JSONArray(jsonResultMap.getString("paper_question_list"));
						paperQuestionsList = new ArrayList<Map<String,Object>>();
						String tempQuestionKpoints = "";
						for(int i=0;i<jsonPaperQuestionList.length();i++){
							JSONObject tempJsonObject = (JSONObject)jsonPaperQuestionList.opt(i);
							Map<String,Object> tempQuestionMap = new HashMap<String, Object>();
							Map<String,Object> tempQuestionAnswerMap = new HashMap<String, Object>();
							tempQuestionMap.put("question_id", tempJsonObject.getString("qid"));
							String qSeq = tempJsonObject.getString("qseq");
							tempQuestionMap.put("question_sequence", tempJsonObject.getString("qseq"));
							tempQuestionMap.put("current_ques_score",tempJsonObject.getString("qscore"));
							tempQuestionMap.put("question_user_choice", tempJsonObject.getString("uAnswer"));
							tempQuestionMap.put("question_user_score", tempJsonObject.getString("uScore"));
							tempQuestionMap.put("question_answer", tempJsonObject.getString("answer"));
							String qtype = tempJsonObject.getString("qtype");
							String tempQuestionType = QuestionTypeEnum.getQuestionTypeEnumById(qtype).getName();
							tempQuestionMap.put("question_type", tempQuestionType);
							
							String isRight = tempJsonObject.getString("isRight");
							tempQuestionMap.put("question_right_or_not", isRight);
							// A correct question is always recorded in rightQuestionsList first;
							// in wrong-only mode it is then skipped before any map or spinner
							// label is added for it.
							if("1".equals(isRight)){
								rightQuestionsList.add(qSeq);
								if(onlyFaultFlag){
									continue;
								}
							}
							
							JSONObject json_questions_answer = new JSONObject(tempJsonObject.getString("qchoice"));
							String qanswer = tempJsonObject.getString("answer");
							String qcontent = tempJsonObject.getString("qcontent");
							// Objective questions keep every choice key and text for the WebView.
							// Fill-in-the-blank questions get transformed content and answer, and
							// other subjective types take their reference answer from the "H" key
							// of qchoice.
							if (!QuestionUtil.isSubjectiveQuestion(tempQuestionType)) {
			                     Iterator<?> iter = json_questions_answer.keys();
			                     while (iter.hasNext()) {
			                     String key = (String) iter.next();
			                     tempQuestionAnswerMap.put(key, json_questions_answer.getString(key));
			                     }
			                    tempQuestionMap.put("question_answers", tempQuestionAnswerMap);
							}else{
								if( QuestionTypeEnum.getQuestionTypeEnumById(qtype) == QuestionTypeEnum.FILL_VACANCY){
									qcontent = QuestionUtil.getTransformedFillVacancyQcontent(qcontent);
									qanswer = QuestionUtil.getTransformedFillVacancyQanswer(tempJsonObject.getString("qchoice"), qanswer);
								}else{
									qanswer = json_questions_answer.getString("H");
								}
								tempQuestionMap.put("current_ques_answer", qanswer);
							}
							tempQuestionMap.put("question_content", qcontent);
							// Joins knowledge-point names with a trailing ";" each, so two names
							// "x" and "y" become "x;y;".
							JSONArray jsonKpointList = new JSONArray(tempJsonObject.getString("kpointList"));
							tempQuestionKpoints = "";
							for(int j=0;j<jsonKpointList.length();j++){
								tempQuestionKpoints += ((JSONObject)jsonKpointList.opt(j)).getString("kname") + ";";
							}
							tempQuestionMap.put("kpoints", tempQuestionKpoints);
							paperQuestionsList.add(tempQuestionMap);
							questionsNumList.add("第" + qSeq + "题");
						}
						JSONObject jsonPaperRecord = new JSONObject(jsonResultMap.getString("paper_record"));
						rScore = jsonPaperRecord.getString("rscore");
						
						// The first question is drawn before the spinner exists; initSpinner then
						// fires a selection at position 0, which the listener ignores because the
						// index is already 0.
						updateWidgetContents();
						initSpinner();
						PaperViewHisDB paperViewHisDB = new PaperViewHisDB(PaperViewReport.this);
						// Stores this paper in the view history; paperId must be a decimal integer
						// string or parseInt throws.
						paperViewHisDB.insertOrUpdate(Integer.parseInt(paperId), pTitle);
						
						tvPaperViewReportTitle.setText(pTitle);
						tvPaperViewReportScore.setText(rScore+"(总分:"+pScore+")");
					}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
