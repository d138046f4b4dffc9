/*
 * Runs a screen where the user grades their own answers to the subjective questions of one paper,
 * one question at a time in a WebView. InitDataTask downloads the paper, keeps only subjective
 * questions and marks those already graded, then shows the first ungraded one. The page reports a
 * chosen score through DealJsReturnValues.dealSelect, which starts SubmitScoreTask; on success
 * that task updates the local graded state and moves to the next question. The spinner, the
 * Pre/Next buttons and the score callback all share currentQuesSeq as the displayed index. The
 * submit button's text shows whether questions remain ungraded or the paper can be submitted.
 */
package cn.quavora.android.ese.paper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.db.PaperViewHisDB;
import cn.quavora.android.entity.QuestionTypeEnum;
import cn.quavora.android.extended.activity.EseBaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.QuestionUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;
import cn.quavora.android.utils.application.GlobalSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaperSelfEvaluate extends EseBaseActivity {

	private WebView wvPaperSelfEvaluateQuestionContent;

	private Button btnPaperSelfEvaluatePre;

	private Button btnPaperSelfEvaluateNext;

	private Spinner spinnerPaperQuestionsNum;

	private Button btnPaperSelfEvaluateSubmit;

	private ProgressDialog m_Dialog;

	private TextView tvPaperSelfEvaluateQuestionSeq;

	private TextView tvPaperSelfEvaluateTitle;

	/**
	 * One map per subjective question, in server order, with keys question_type, question_id,
	 * question_sequence, question_content, current_ques_answer and current_ques_score; stays null
	 * until InitDataTask succeeds.
	 */
	private List<Map<String, Object>> paperQuestionsList;

	/**
	 * Count of every question in the paper, taken from structure.qNum; it is the denominator of
	 * the position label and the Next button's bound.
	 */
	private int totalQuesNum;

	/**
	 * Incremented once per subjective question while parsing, so it equals the size of
	 * paperQuestionsList; it bounds Next visibility and auto-advance.
	 */
	private int totalSubjectQuesNum;

	private int firstQuestSeq;

	/**
	 * qseq string of the question on screen, sent as the qseq parameter by both submit tasks.
	 */
	private String currentQuestionSequence = "";

	/**
	 * Zero-based index shared by paperQuestionsList and the spinner positions, which line up
	 * because both are filled in the same loop.
	 */
	private int currentQuesSeq = 0;

	private String currentQuesScore = "";

	private String paperTitle;

	/**
	 * Only ever 0 in this class; it is sent as remainTime with each score update.
	 */
	private int remainSeconds = 0;
	/**
	 * Spinner labels of the form "第<qseq>题"; the drop-down rows strip the first and last character
	 * to get the qseq back.
	 */
	private List<String> questionsNumList = new ArrayList<String>();

	private String pId;

	/**
	 * qseq strings of subjective questions that have no score yet: it starts with all of them,
	 * then drops those graded in the stored paper record and those graded during this session.
	 */
	private List<String> unDoneQuesList;

	/**
	 * Graded questions keyed by qseq; each value is a Map<String, String> holding at least
	 * q_user_score.
	 */
	private Map<String, Object> doneQuestionsMap;
	/**
	 * The graded entry for the question on screen, or null if it is ungraded; it is the same
	 * object stored in doneQuestionsMap, so updating it also updates that map.
	 */
	private Map<String, String> doneCurrentQuestionMap;

	private Button btnBack;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = new Bundle();
		// The launching intent must carry paperId (parsed later as an int) and title.
		bundle = this.getIntent().getExtras();
		pId = bundle.getString("paperId");
		paperTitle = bundle.getString("title");
		setContentView(R.layout.ese_paper_self_evaluate);
		tvPaperSelfEvaluateTitle = (TextView) findViewById(R.id.tv_paper_self_evaluate_title);
		tvPaperSelfEvaluateQuestionSeq = (TextView) findViewById(R.id.tv_paper_self_evaluate_question_seq);
		wvPaperSelfEvaluateQuestionContent = (WebView) findViewById(R.id.wv_paper_self_evaluate_question_content);
		btnBack = (Button) findViewById(R.id.btn_back);
		btnPaperSelfEvaluatePre = (Button) findViewById(R.id.btn_paper_self_evaluate_pre);
		btnPaperSelfEvaluateNext = (Button) findViewById(R.id.btn_paper_self_evaluate_next);
		spinnerPaperQuestionsNum = (Spinner) findViewById(R.id.spinner_paper_self_evaluate_questions_num);
		btnPaperSelfEvaluateSubmit = (Button) findViewById(R.id.btn_paper_self_evaluate_submit);

		WebSettings webSettings = wvPaperSelfEvaluateQuestionContent.getSettings();
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// JavaScript is required, because question content, the answer and the score selector are
		// all pushed into the page through javascript: URLs.
		webSettings.setJavaScriptEnabled(true);
		// Registered before the page loads so the page can call dealSelect when the user picks a
		// score.
		wvPaperSelfEvaluateQuestionContent.addJavascriptInterface(new DealJsReturnValues(), "DealJsReturnValues");
		wvPaperSelfEvaluateQuestionContent.loadUrl("file:///android_asset/paperSelfEvaluate.html");

		// Until this task finishes, paperQuestionsList is null and the navigation handlers have no
		// data to show.
		new InitDataTask().execute();

		btnPaperSelfEvaluatePre.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while any progress dialog is up, whether for loading or for
				// saving a score.
				if (m_Dialog != null && m_Dialog.isShowing()) {
					return;
				}
				if (currentQuesSeq >= 1) {
					currentQuesSeq--;
					// currentQuesSeq is already updated, so the spinner listener sees an equal
					// position and neither opens a dialog nor reloads; the content is refreshed
					// directly instead.
					spinnerPaperQuestionsNum.setSelection(currentQuesSeq);
					updateWidgetContents();
				}
			}
		});

		btnPaperSelfEvaluateNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_Dialog != null && m_Dialog.isShowing()) {
					return;
				}
				// Lets the index grow up to totalQuesNum - 1, but updateWidgetContents hides this
				// button once the last subjective question is reached.
				if (currentQuesSeq < (totalQuesNum - 1)) {
					currentQuesSeq++;
					spinnerPaperQuestionsNum.setSelection(currentQuesSeq);
					updateWidgetContents();
				}
			}
		});

		spinnerPaperQuestionsNum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Only acts when the position differs from the current index, so programmatic
				// setSelection calls made after changing the index do nothing here; the dialog it
				// opens is closed at the end of updateWidgetContents.
				if (currentQuesSeq != position) {
					currentQuesSeq = position;
					m_Dialog = ProgressDialog.show(PaperSelfEvaluate.this, "", "加载中...", true);
					updateWidgetContents();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		btnPaperSelfEvaluateSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String btnSubmitText = ((Button) v).getText().toString();
				// The text ends with "未评" while ungraded questions remain; e.g. with ungraded
				// ["3","7"] the message becomes "第 3,  7, 题".
				if (btnSubmitText.endsWith("未评")) {
					StringBuffer sb = new StringBuffer("第");
					for (int i = 0; i < unDoneQuesList.size(); i++) {
						sb.append(" " + unDoneQuesList.get(i) + ", ");
					}
					sb.append("题");
					new AlertDialog.Builder(PaperSelfEvaluate.this).setTitle("您还有以下试题未评").setMessage(sb.toString()).setPositiveButton(
							"知道了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
					return;
				}
				if (btnSubmitText.equals("提交试卷")) {
					// Disabled to stop repeated submits; it is not re-enabled, because the task
					// either opens the report or finishes this activity.
					btnPaperSelfEvaluateSubmit.setEnabled(false);
					new SubmitPaperTask().execute();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * updata question contents in webview
	 */
	private void updateWidgetContents() {
		// Example header: qseq "5" with score "10" produces "<b>5.(本小题10分)</b>" in front of the
		// content. current_ques_score must be an integer string or parseInt throws. Each string is
		// escaped by StringUtil before it is placed inside a double-quoted JS literal. The third
		// call passes the full score and the earlier user score, or -1 when the question is still
		// ungraded.
		if (paperQuestionsList != null && paperQuestionsList.get(currentQuesSeq) != null) {
			// 获取当前要显示的试题的内容和答案
			Map<String, Object> tempMap = paperQuestionsList.get(currentQuesSeq);
			currentQuestionSequence = (String) tempMap.get("question_sequence");
			String currentQuesContent = (String) tempMap.get("question_content");
			currentQuesScore = (String) tempMap.get("current_ques_score");
			int currentQuestionScore = Integer.parseInt((String) tempMap.get("current_ques_score"));
			// 获取当前试题已评分值
			if (doneQuestionsMap.containsKey(currentQuestionSequence)) {
				doneCurrentQuestionMap = (Map<String, String>) doneQuestionsMap.get(currentQuestionSequence);
			} else {
				doneCurrentQuestionMap = null;
			}

			// 添加序号和分数
			currentQuesContent = "<b>" + currentQuestionSequence + ".(本小题" + currentQuesScore + "分)</b>" + currentQuesContent;
			// 调用js加载新内容
			wvPaperSelfEvaluateQuestionContent.loadUrl("javascript:setQuestionContent(\"" + StringUtil.getReplacedStringForTransfer(currentQuesContent)
					+ "\")");

			String currentQuestionAnswer = (String) tempMap.get("current_ques_answer");
			wvPaperSelfEvaluateQuestionContent.loadUrl("javascript:setAnswerContent(\"" + StringUtil.getReplacedStringForTransfer(currentQuestionAnswer)
					+ "\")");
			int doneUserScore = (null == doneCurrentQuestionMap) ? -1 : Integer.parseInt(doneCurrentQuestionMap.get("q_user_score"));
			wvPaperSelfEvaluateQuestionContent.loadUrl("javascript:setScoreAndSelectContent(" + currentQuestionScore + "," + doneUserScore + ")");
		}

		// 显示题号信息
		tvPaperSelfEvaluateQuestionSeq.setText(currentQuestionSequence + "/" + totalQuesNum + "题" + "         ");

		// Pre is hidden on the first subjective question and Next on the last, so the buttons
		// follow the list of subjective questions.
		if (currentQuesSeq > 0) {
			btnPaperSelfEvaluatePre.setVisibility(Button.VISIBLE);
		} else {
			btnPaperSelfEvaluatePre.setVisibility(Button.INVISIBLE);
		}
		if (currentQuesSeq < (totalSubjectQuesNum - 1)) {
			btnPaperSelfEvaluateNext.setVisibility(Button.VISIBLE);
		} else {
			btnPaperSelfEvaluateNext.setVisibility(Button.INVISIBLE);
		}

		// Closes whichever dialog is showing, including the one opened by the spinner listener.
		if (m_Dialog != null && m_Dialog.isShowing()) {
			m_Dialog.dismiss();
		}
	}

	public void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog from staying attached after the activity leaves the
		// foreground.
		if (m_Dialog != null && m_Dialog.isShowing()) {
			m_Dialog.dismiss();
		}
	}

	/**
	 * Exposed to the page's JavaScript under the name DealJsReturnValues; the page calls
	 * dealSelect with the chosen score as a string.
	 */
	protected class DealJsReturnValues {
		/**
		 * 结果通知
		 * 
		 * @param score
		 *            webview通知的新评分
		 */
		public void dealSelect(final String score) {
			// 页面的调用来自其他线程，在界面线程中处理
			runOnUiThread(new Runnable() {
				public void run() {
					// For an ungraded question preUserScore stays empty, so any score is sent; for
					// a graded one an identical trimmed score is skipped.
					String preUserScore = "";
					if (null != doneCurrentQuestionMap) {
						preUserScore = doneCurrentQuestionMap.get("q_user_score").trim();
					}
					if (preUserScore.length() > 0 && preUserScore.equals(score.trim())) {
						// 分值没有发生变换
						return;
					}
					// Started on the UI thread, as AsyncTask requires, and it reads
					// currentQuestionSequence when it runs, so it scores whichever question is
					// then on screen.
					new SubmitScoreTask().execute(score);
				}
			});
		}
	}

	/**
	 * Http获取试卷试题信息数据线程
	 */
	private class InitDataTask extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
			// This dialog can be cancelled; it is dismissed in onPostExecute whatever the result.
			m_Dialog = ProgressDialog.show(PaperSelfEvaluate.this, "请等待", "加载中…", true, true);
		}

		protected String doInBackground(Void... params) {
			String paperQuestionsInfoUrl = getResources().getString(R.string.url_paper_self_evaluate_questions);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("pid", pId));
			// The literal "error" is the failure value checked in onPostExecute.
			String result = ServerUtil.getResponseFromServerByPost(paperQuestionsInfoUrl, 1, nvps);
			return result;
		}

		protected void onPostExecute(String result) {
			m_Dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_request_exception));
				PaperSelfEvaluate.this.finish();
			} else {
				try {
					JSONObject jsonobject = new JSONObject(result);
					// Expected shape: _rc, then resultMap with paperInfo (title, structure.qNum),
					// questionList, and paperRecord.result; any missing key throws into the catch
					// below, which shows a toast and finishes.
					String rc = jsonobject.getString("_rc");
					if (rc.equals("success")) {
						JSONObject jsonResultMap = new JSONObject(jsonobject.getString("resultMap"));
						JSONObject jsonPaperInfo = new JSONObject(jsonResultMap.getString("paperInfo"));
						paperTitle = jsonPaperInfo.getString("title");

						JSONObject jsonStructure = new JSONObject(jsonPaperInfo.getString("structure"));
						totalQuesNum = Integer.parseInt(jsonStructure.getString("qNum"));

						unDoneQuesList = new ArrayList<String>();// 未评的主观题列表

						JSONArray jsonQuestionList = new JSONArray(jsonResultMap.getString("questionList"));
						paperQuestionsList = new ArrayList<Map<String, Object>>();
						// 将问题列表添入尚余试题下拉列表中
						for (int i = 0; i < jsonQuestionList.length(); i++) {
							JSONObject tempJsonObject = (JSONObject) jsonQuestionList.opt(i);
							String tempQuestionType = QuestionTypeEnum.getQuestionTypeEnumById(tempJsonObject.getString("qtype")).getName();
							// Objective questions are skipped entirely, so they never appear in
							// the list, the spinner or unDoneQuesList.
							if (QuestionUtil.isSubjectiveQuestion(tempQuestionType)) {
								// 主观题
								totalSubjectQuesNum++;
								Map<String, Object> tempQuestionMap = new HashMap<String, Object>();
								tempQuestionMap.put("question_type", tempQuestionType);
								tempQuestionMap.put("question_id", tempJsonObject.getString("qid"));
								tempQuestionMap.put("question_sequence", tempJsonObject.getString("qseq"));
								// 获取相关信息
								String qtype = tempJsonObject.getString("qtype");
								String qanswer = tempJsonObject.getString("answer");
								String qcontent = tempJsonObject.getString("qcontent");

								// 获取questions_choice数据项Json对象
								JSONObject json_questions_choice = new JSONObject(tempJsonObject.getString("qchoice"));
								// Fill-in-the-blank questions get their content and answer rebuilt
								// from qchoice by QuestionUtil; every other subjective type takes
								// its reference answer from qchoice key "H".
								if (QuestionTypeEnum.getQuestionTypeEnumById(qtype) == QuestionTypeEnum.FILL_VACANCY) {
									qcontent = QuestionUtil.getTransformedFillVacancyQcontent(qcontent);
									qanswer = QuestionUtil.getTransformedFillVacancyQanswer(tempJsonObject.getString("qchoice"), qanswer);
								} else {
									qanswer = json_questions_choice.getString("H");
								}
								tempQuestionMap.put("current_ques_answer", qanswer);
								tempQuestionMap.put("question_content", qcontent);
								tempQuestionMap.put("current_ques_score", tempJsonObject.getString("qscore"));
								paperQuestionsList.add(tempQuestionMap);
								questionsNumList.add("第" + tempJsonObject.getString("qseq") + "题");
								unDoneQuesList.add(tempJsonObject.getString("qseq"));
							}
						}
						// 获取批改的第一道试题序号
						firstQuestSeq = Integer.parseInt(unDoneQuesList.get(0));

						// 已作答的主观题列表
						JSONObject jsonPaperRecord = new JSONObject(jsonResultMap.getString("paperRecord"));
						JSONObject jsonPaperDoneResultList = new JSONObject(jsonPaperRecord.getString("result"));
						doneQuestionsMap = new HashMap<String, Object>();

						Iterator<?> iter = jsonPaperDoneResultList.keys();
						// Each key of the record is a qseq mapping to an array; a non-blank
						// element 3 marks it as graded, with element 0 the qid, 2 the full score
						// and 4 the user's score. Because key is a String, remove matches by
						// value, not by index.
						while (iter.hasNext()) {
							Map<String, String> tempDoneQuestionMap = new HashMap<String, String>();
							String key = (String) iter.next();
							tempDoneQuestionMap.put("pseq", key);
							JSONArray tempDoneQuestionInfo = jsonPaperDoneResultList.getJSONArray(key);
							if (tempDoneQuestionInfo.getString(3).trim().length() > 0) {
								// 主观题，已评
								tempDoneQuestionMap.put("qid", tempDoneQuestionInfo.getString(0));
								tempDoneQuestionMap.put("qscore", tempDoneQuestionInfo.getString(2));
								tempDoneQuestionMap.put("q_user_score", tempDoneQuestionInfo.getString(4));
								unDoneQuesList.remove(key);
								doneQuestionsMap.put(key, tempDoneQuestionMap);
							}
						}

						PaperViewHisDB paperViewHisDB = new PaperViewHisDB(PaperSelfEvaluate.this);
						// Records the paper in the local view history; pId must parse as an int.
						paperViewHisDB.insertOrUpdate(Integer.parseInt(pId), paperTitle);

						tvPaperSelfEvaluateTitle.setText(paperTitle);
						// 找出第一道未评主观题的索引号
						if (unDoneQuesList.size() > 0) {
							currentQuesSeq = questionsNumList.indexOf("第" + unDoneQuesList.get(0) + "题");
							btnPaperSelfEvaluateSubmit.setText(unDoneQuesList.size() + "道未评");
						}
						ArrayAdapter<String> adapterSpinnerQuestionsNum = new ArrayAdapter<String>(PaperSelfEvaluate.this, R.layout.ese_spinner_text,
								questionsNumList) {
							// Each row is built fresh without reusing convertView; graded
							// questions get a gray background and ungraded ones white, e.g. "第12题"
							// yields "12" for the lookup.
							public View getDropDownView(int position, View convertView, ViewGroup parent) {
								TextView questionSeq = new TextView(PaperSelfEvaluate.this);
								questionSeq.setTextColor(Color.BLACK);
								questionSeq.setTextSize(18);
								questionSeq.setPadding(20, 15, 0, 15);
								String currentDropDownContent = questionsNumList.get(position);
								questionSeq.setText(currentDropDownContent);
								String seqQuestion_GetDropDownView = currentDropDownContent.substring(1, (currentDropDownContent.length() - 1));
								questionSeq.setBackgroundColor(Color.GRAY);
								if (unDoneQuesList.contains(seqQuestion_GetDropDownView)) {
									questionSeq.setBackgroundColor(Color.WHITE);
								}
								return questionSeq;
							}
						};
						adapterSpinnerQuestionsNum.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerPaperQuestionsNum.setAdapter(adapterSpinnerQuestionsNum);
						// The content is shown first; the selection that follows matches
						// currentQuesSeq, so the listener does not reload it.
						updateWidgetContents();
						spinnerPaperQuestionsNum.setSelection(currentQuesSeq, true);
					} else {
						CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
					PaperSelfEvaluate.this.finish();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p/>
	 * Title: SubmitPaperTask
	 * </p>
	 * <p/>
	 */
	private class SubmitPaperTask extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
			m_Dialog = ProgressDialog.show(PaperSelfEvaluate.this, "请等待", "加载中…", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getResources().getString(R.string.url_paper_self_evaluate_submit);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			// Submits the whole paper; the qseq sent is whatever question is on screen.
			para.add(new BasicNameValuePair("submitFlag", "true"));
			para.add(new BasicNameValuePair("pid", pId));
			para.add(new BasicNameValuePair("qseq", currentQuestionSequence));
			String result = ServerUtil.getResponseFromServerByPost(url, 1, para);
			return result;
		}

		protected void onPostExecute(String result) {
			m_Dialog.dismiss();
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_request_exception));
				PaperSelfEvaluate.this.finish();
			} else {
				try {
					JSONObject jsonobject = new JSONObject(result);
					String rc = jsonobject.getString("_rc");
					if ("success".equals(rc)) {
						Bundle bundle = new Bundle();
						bundle.putString("paperId", pId);
						// On success the report screen opens for the same paperId, and the global
						// flag signals that the paper's visited state changed.
						CommonUtil.changeActivity(PaperSelfEvaluate.this, PaperViewReport.class, bundle);
						GlobalSet.setPaperVisitedStateChanged(true);
					} else {
						CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
						PaperSelfEvaluate.this.finish();
					}
				} catch (Exception e) {
					CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
					PaperSelfEvaluate.this.finish();
					e.printStackTrace();
				}
			}
		}

	}

	private class SubmitScoreTask extends AsyncTask<String, Void, String[]> {

		protected void onPreExecute() {
			m_Dialog = ProgressDialog.show(PaperSelfEvaluate.this, "请等待", "加载中…", true, true);
		}

		protected String[] doInBackground(String... params) {
			String newScore = params[0];
			String url = getResources().getString(R.string.url_paper_self_evaluate_update);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("pid", "" + pId));
			para.add(new BasicNameValuePair("qseq", "" + currentQuestionSequence));
			// The answer is always "B" with the self-graded score sent beside it; tmp carries the
			// current time, so each request differs.
			para.add(new BasicNameValuePair("answer", "B"));
			para.add(new BasicNameValuePair("selfMarkScore", newScore));
			para.add(new BasicNameValuePair("remainTime", "" + remainSeconds));
			para.add(new BasicNameValuePair("tmp", "" + System.currentTimeMillis()));
			String ret = ServerUtil.getResponseFromServerByPost(url, 1, para);
			// The score travels with the response, so onPostExecute knows what to store without
			// reading shared state.
			return new String[] { ret, newScore };
		}

		protected void onPostExecute(String[] result) {
			m_Dialog.dismiss();
			String retValue = result[0];
			String newScore = result[1];
			try {
				// A network failure only shows a toast and stays on the question, while a bad or
				// unsuccessful response finishes the activity.
				if ("error".equals(retValue)) {
					CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_request_exception));
					return;
				}
				JSONObject jsonobject = new JSONObject(retValue);
				String rc = jsonobject.getString("_rc");
				if (rc.equals("success")) {
					// 修改本地已作答的试题信息
					if (doneCurrentQuestionMap != null) {
						doneCurrentQuestionMap.remove("q_user_score");
						doneCurrentQuestionMap.put("q_user_score", newScore);
					} else {
						doneCurrentQuestionMap = new HashMap<String, String>();
						doneCurrentQuestionMap.put("q_user_score", newScore);
						doneQuestionsMap.put(currentQuestionSequence, doneCurrentQuestionMap);
						// 修改本地未作答的试题信息
						unDoneQuesList.remove(currentQuestionSequence);
						if (unDoneQuesList.size() > 0) {
							btnPaperSelfEvaluateSubmit.setText(unDoneQuesList.size() + "道未评");
						} else {
							btnPaperSelfEvaluateSubmit.setText("提交试卷");
						}
					}// end else
					// 自动指向下一题
					if (paperQuestionsList != null && (currentQuesSeq + 1) < paperQuestionsList.size()) {
						if (currentQuesSeq < (totalSubjectQuesNum - 1)) {
							currentQuesSeq++;
							spinnerPaperQuestionsNum.setSelection(currentQuesSeq);
							updateWidgetContents();
						} else {
							Toast.makeText(PaperSelfEvaluate.this, "已到达本试卷的最后一题.", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
					PaperSelfEvaluate.this.finish();
				}
			} catch (Exception e) {
				CommonUtil.displayToastShort(PaperSelfEvaluate.this, getString(R.string.http_response_data_exception));
				PaperSelfEvaluate.this.finish();
			}
		}
	}
}
