/*
 * Runs one exam paper on screen: it fetches the paper's questions, saved answers and remaining
 * time from the server, shows one question at a time in a WebView page, and sends each chosen
 * answer back as soon as it is picked. The question list, done-answer map, undone sequence list
 * and current index are shared by the navigation buttons, the answer-card spinner, the JavaScript
 * bridge and the background tasks, and updateWidgetContents redraws everything from them. Nothing
 * can be shown until GetPaperQuestionsTask has filled those fields and started the one-second
 * countdown. The countdown reports the remaining time to the server and submits the paper when
 * time runs out. The submit button's text also acts as state, and it later decides which screen
 * follows submission.
 */
package cn.quavora.android.ese.paper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import cn.quavora.android.utils.DateUtil;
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

/**
 * 开始做题界面
 * 初始进入做题界面时，调用获取所有题目相关数据服务，
 */
public class PaperDoing extends EseBaseActivity {
    private TextView tvPaperDoingTitle = null;// 试卷的标题（考试名称）
    private TextView tvPaperDoingTotalScore = null;// 总成绩
    private TextView tvPaperDoingRemainTime = null;// 剩余时间
    private TextView tvPaperDoingQuestionSeq = null;// 试卷问题的当前顺序
    private WebView wvPaperDoingQuestionContent = null;// 试卷问题的显示的WebView
    private Button btnPaperDoingPre = null;// 上一题的Button
    private Button btnPaperDoingNext = null;// 下一题的Button
    private Button btnPaperDoingSubmit = null;// 提交试卷的Button
    private Spinner spinnerPaperQuestionsNum = null;// 试卷的答题卡
    /**
     * One map per question, in server order. Each map holds question_id, question_sequence,
     * question_content, current_ques_score and question_type. Only objective questions also hold
     * question_answers. The list is indexed by currentQuesSeq.
     */
    private List<Map<String, Object>> paperQuestionsList = null;// 所有题目的数据
    private String totalScore = "";// 试卷总分
    /**
     * Set during parsing when any question is subjective. If the submit button still shows an
     * unanswered count at submission, this flag chooses between the self-evaluation screen and the
     * report.
     */
    private boolean hasSubjectiveQuestions = false;// 试卷中有无主观题
    private Button btnBack;

    /**
     * The 1-based sequence string (qseq) of the question on screen. It is the key into
     * doneQuestionsMap and unDoneQuesList, and it is sent with every answer and submission.
     */
    private String currentQuestionSequence = ""; // 当前题目的序号
    /**
     * Zero-based position in paperQuestionsList and in the spinner. The navigation checks keep it
     * between 0 and totalQuesNum - 1.
     */
    private int currentQuesSeq = 0;
    private String currentQuesScore = ""; // 当前题目的分数
    /**
     * Null when the shown question has no saved answer. dealSelect reads q_user_choice from it to
     * avoid resending an unchanged choice.
     */
    private Map<String, String> doneCurrentQuestionMap = null;// 当前题目的用户答案信息。
    /**
     * Keyed by question sequence. Each value is a Map<String, String> that holds at least
     * q_user_choice.
     */
    private Map<String, Object> doneQuestionsMap = null;// 当前所有完成题目的用户答案信息。
    /**
     * Sequence strings of objective questions that have no saved answer, in server order. Removals
     * use remove(Object), so they match by value and not by index.
     */
    private List<String> unDoneQuesList = null;// 当前所有未完成题目的序号。
    private String pId;// 全局的试卷主键用于获取试卷信息
    private String paperTitle;// 试卷标题
    /**
     * Paper duration in seconds, derived from the minutes the server sends. It is used only as the
     * denominator of the countdown text.
     */
    private int paperTotalSeconds;// 试卷总共时间
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Taken from paperInfo.structure.qNum rather than from the list length, so the navigation
     * bounds are right only when the two agree.
     */
    private int totalQuesNum;// 总题目的数量信息
    /**
     * Seconds left, as loaded from the saved record. It is counted down once per second and sent
     * with every answer and submission.
     */
    private int remainSeconds = 0;// 剩余时间信息

    /**
     * Labels for the answer-card spinner, built as one prefix character, the sequence and one
     * suffix character, e.g. 第7题. The drop-down view strips the first and last characters to
     * recover the sequence.
     */
    List<String> questionsNumList = new ArrayList<String>();
    // 问题列表里的问题序号

    private ProgressDialog m_Dialog = null;// 服务执行时的提示信息框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = new Bundle();
        bundle = this.getIntent().getExtras();
        // The starting Intent must carry a paperId extra. It is later parsed with Integer.parseInt
        // for the history table, so it must be numeric.
        pId = bundle.getString("paperId");
        // The title passed in is replaced by the server's title once the paper has loaded.
        paperTitle = bundle.getString("title");
        setContentView(R.layout.ese_paper_doing_paper);
        tvPaperDoingTitle = ((TextView) findViewById(R.id.tv_paper_doing_title));// 试卷的标题（考试名称）
        tvPaperDoingRemainTime = ((TextView) findViewById(R.id.tv_paper_doing_remain_time));//试卷中倒计时
        tvPaperDoingTotalScore = ((TextView) findViewById(R.id.tv_paper_doing_total_score));// 总成绩
        tvPaperDoingQuestionSeq = ((TextView) findViewById(R.id.tv_paper_doing_question_seq));// 试卷问题的当前顺序
        wvPaperDoingQuestionContent = ((WebView) findViewById(R.id.wv_paper_doing_question_content));// 试卷问题的显示的WebView
        btnPaperDoingPre = ((Button) findViewById(R.id.btn_paper_doing_pre));// 上一题的Button
        btnPaperDoingNext = ((Button) findViewById(R.id.btn_paper_doing_next));// 下一题的Button
        spinnerPaperQuestionsNum = ((Spinner) findViewById(R.id.spinner_paper_questions_num));// 试卷的答题卡

        btnPaperDoingSubmit = ((Button) findViewById(R.id.btn_paper_doing_submit));// 提交试卷的Button
        btnBack = (Button) findViewById(R.id.btn_back);

        // 初始化WebView显示相关设置
        WebSettings webSettings = wvPaperDoingQuestionContent.getSettings();
        // Caching is off and JavaScript is on because every question and choice is pushed into the
        // page through javascript: URLs.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);// 允许缩放
        wvPaperDoingQuestionContent.addJavascriptInterface(
                new DealJsReturnValues(), // 为PaperDoing中的DealJsReturnValues对象起别名DealJsReturnValues
                "DealJsReturnValues");// 通过addJavascriptInterface将Java对象映射到JS对象，
        // paperDoing.html文件中调用window.
        // DealJsReturnValues.时引用的就是这个
        wvPaperDoingQuestionContent.loadUrl("file:///android_asset/paperDoing.html");

        // 初始化WebView，完成之后获取当前试卷的所有题目。

        new GetPaperQuestionsTask().execute((Void) null);
        /**
         * 点击上一题按钮
         */
        btnPaperDoingPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clicks are ignored while a progress dialog is showing, so the current sequence
                // cannot change while a request that reads it is running. The index check stops
                // navigation at the first question.
                if ((null == m_Dialog || !m_Dialog.isShowing())
                        && currentQuesSeq >= 1) {
                    --currentQuesSeq;
                    // The spinner is moved first. Its listener then sees a position equal to
                    // currentQuesSeq and does nothing, so updateWidgetContents runs only once.
                    spinnerPaperQuestionsNum.setSelection(currentQuesSeq);
                    updateWidgetContents();
                }
            }
        });
        btnPaperDoingNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound totalQuesNum - 1 keeps the index on the last question.
                if ((null == m_Dialog || !m_Dialog.isShowing())
                        && (currentQuesSeq < (totalQuesNum - 1))) {
                    ++currentQuesSeq;
                    spinnerPaperQuestionsNum.setSelection(currentQuesSeq);
                    updateWidgetContents();
                }
            }
        });
        spinnerPaperQuestionsNum
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long arg3) {

                        // The equality check ignores the callback caused by the buttons' own
                        // setSelection calls, so it reacts only to a pick made on the answer card.
                        if (currentQuesSeq != position) {
                            currentQuesSeq = position;
                            updateWidgetContents();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
        /**
         * 提交试卷结果
         */
        btnPaperDoingSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ((Button) v).getText().toString();
                // The text ends with the unanswered suffix only while objective questions remain
                // open, e.g. 2道未选. In that case nothing is submitted; instead a dialog lists the
                // open sequences, e.g. 3 and 5 build 第 3,  5, 题.
                if (text.endsWith("未选")) {
                    StringBuffer sb = new StringBuffer("第");
                    int len = unDoneQuesList.size();
                    for (int i = 0; i < len; i++) {
                        sb.append(" " + unDoneQuesList.get(i) + ", ");
                    }
                    sb.append("题");

                    new AlertDialog.Builder(PaperDoing.this)
                            .setTitle("您还有以下试题未选").setMessage(sb.toString())
                            .setPositiveButton("知道了",
                                    new DialogInterface.OnClickListener() {
                                        // The dialog's only button just closes it.
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).show();
                } else {
                    // 执行试卷提交服务，然后进入考试结果界面。
                    btnPaperDoingSubmit.setEnabled(false);

                    // The button is disabled just before this call, so a second tap cannot start
                    // another submission.
                    new SubmitPaperTask().execute((Void) null);
                }
            }
        });

        /**
         * 返回按钮事件
         */
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without submitting. The countdown stops in onPause.
                finish();
            }
        });
    }

    /**
     * Loads the whole paper in one request and builds every field the screen reads. It must finish
     * before any navigation or answer can work.
     */
    private class GetPaperQuestionsTask extends
            AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The shared m_Dialog also serves as the busy flag that the navigation buttons check.
            m_Dialog = ProgressDialog.show(PaperDoing.this, "请等待", "加载中…",
                    true, true);
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = getResources().getString(R.string.url_paper_questions);
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("pid", pId));
            // onPostExecute treats the literal string error as a failed request and parses
            // anything else as a JSON body.
            String result = ServerUtil.getResponseFromServerByPost(url, 1,
                    nvps);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            m_Dialog.dismiss();
            // A failed request, or any parsing problem caught below, shows a toast and closes the
            // screen, because nothing can be shown without the paper data.
            if ("error".equals(result)) {
                CommonUtil.displayToastShort(PaperDoing.this,
                        getString(R.string.http_request_exception));
                finish();
            } else {
                try {
                    JSONObject jo = new JSONObject(result);// 获得结果的根节点信息
                    // _rc must equal success; any other value is treated as bad data.
                    String rc = jo.getString("_rc");
                    if ("success".equals(rc)) {
                        // 获取数据成功，从返回的JSON对象信息中获取数据对象信息。

                        // 获得返回结果中resultMap对应的JSON对象信息
                        JSONObject jsonResultMap = new JSONObject(jo
                                .getString("resultMap"));

                        // 首先获取paperInfo的数据信息
                        JSONObject jsonPaperInfo = new JSONObject(jsonResultMap
                                .getString("paperInfo"));
                        paperTitle = jsonPaperInfo.getString("title");
                        // ptimes is in minutes, so for example 90 gives 5400 seconds.
                        paperTotalSeconds = Integer.parseInt(jsonPaperInfo
                                .getString("ptimes")) * 60;
                        // 从试卷中的题量和题目名称获取
                        totalScore = jsonPaperInfo.getString("pscore");
                        tvPaperDoingTotalScore.setText("共" + totalScore + "分");

                        // 获取问题结构信息
                        JSONObject jsonStructure = new JSONObject(
                                jsonPaperInfo.getString("structure"));
                        // qNum arrives as a string. If it is not a number, parsing fails and the
                        // catch block closes the screen.
                        totalQuesNum = Integer.parseInt(jsonStructure
                                .getString("qNum"));

                        // 第二获取questionList的数据信息
                        JSONArray jsonQuestionList = new JSONArray(jsonResultMap
                                .getString("questionList"));
                        paperQuestionsList = new ArrayList<Map<String, Object>>();
                        unDoneQuesList = new ArrayList<String>();
                        // Questions keep the server's order, which is also the spinner's order, so
                        // the list index and the spinner position always match.
                        for (int i = 0; i < jsonQuestionList.length(); i++) {
                            JSONObject tempJsonObject = (JSONObject) jsonQuestionList
                                    .opt(i);
                            Map<String, Object> tempQuestionMap = new HashMap<String, Object>();
                            Map<String, Object> tempQuestionAnswerMap = new HashMap<String, Object>();

                            String qtype = tempJsonObject.getString("qtype");

                            tempQuestionMap.put("question_id",
                                    tempJsonObject.getString("qid"));
                            tempQuestionMap.put("question_sequence",
                                    tempJsonObject.getString("qseq"));
                            // 对于填空题需要对qcontent进行处理

                            if (QuestionTypeEnum.getQuestionTypeEnumById(qtype) != QuestionTypeEnum.FILL_VACANCY) {
                                tempQuestionMap.put("question_content",
                                        tempJsonObject.getString("qcontent"));
                            } else {
                                tempQuestionMap
                                        .put("question_content",
                                                QuestionUtil
                                                        .getTransformedFillVacancyQcontent(tempJsonObject
                                                                .getString("qcontent")));
                            }

                            tempQuestionMap.put("current_ques_score",
                                    tempJsonObject.getString("qscore"));
                            // The stored type is the enum's name, which is the value later passed
                            // to QuestionUtil.isSubjectiveQuestion.
                            String tempQuestionType = QuestionTypeEnum
                                    .getQuestionTypeEnumById(qtype).getName();
                            tempQuestionMap.put("question_type",
                                    tempQuestionType);

                            questionsNumList
                                    .add("第" + tempJsonObject.getString("qseq")
                                            + "题");

                            // Only objective questions read qchoice. Its keys are the choice
                            // letters and its values the choice texts, copied as they are. Only
                            // these questions start in the undone list.
                            if (!QuestionUtil
                                    .isSubjectiveQuestion(tempQuestionType)) {
                                JSONObject json_questions_answer = new JSONObject(
                                        tempJsonObject.getString("qchoice"));
                                Iterator<?> iter = json_questions_answer
                                        .keys();
                                while (iter.hasNext()) {
                                    String key = (String) iter.next();
                                    tempQuestionAnswerMap.put(key,
                                            json_questions_answer.getString(key));
                                }
                                tempQuestionMap.put("question_answers",
                                        tempQuestionAnswerMap);
                                unDoneQuesList.add(tempJsonObject
                                        .getString("qseq"));
                            } else {
                                // Subjective questions get no question_answers entry and never
                                // enter unDoneQuesList, so they never block submission.
                                hasSubjectiveQuestions = true;
                            }

                            paperQuestionsList.add(tempQuestionMap);
                        }

                        // 获取剩余时间，以及已经做完的问题。
                        JSONObject jsonPaperRecord = new JSONObject(
                                jsonResultMap.getString("paperRecord"));

                        // Remaining time comes from the saved record, so reopening a paper resumes
                        // the countdown instead of restarting it.
                        remainSeconds = Integer.parseInt(jsonPaperRecord
                                .getString("remainTime"));

                        // 解析当前用户完成的所有题目及当前答案信息
                        JSONObject jsonPaperDoneResultList = new JSONObject(
                                jsonPaperRecord.getString("result"));

                        doneQuestionsMap = new HashMap<String, Object>();
                        Iterator<?> iter = jsonPaperDoneResultList.keys();
                        while (iter.hasNext()) {
                            Map<String, String> tempDoneQuestionMap = new HashMap<String, String>();
                            String key = (String) iter.next();
                            // Each saved answer removes its sequence from the undone list by
                            // value.
                            unDoneQuesList.remove(key);
                            tempDoneQuestionMap.put("pseq", key);

                            String tempDoneQuestionInfo = jsonPaperDoneResultList
                                    .getString(key);
                            // Each saved entry is an array flattened to text. Stripping brackets
                            // and quotes and then splitting on commas gives fixed positions, e.g.
                            // ["12","B","5","C","0"] becomes qid 12, right choice B, score 5, user
                            // choice C and user score 0. A field that contained a comma would
                            // shift every later position.
                            tempDoneQuestionInfo = tempDoneQuestionInfo.replace(
                                    "[", "").replace("]", "").replace("\"", "");

                            String[] tempDoneQuestionInfos = tempDoneQuestionInfo
                                    .split(",");
                            tempDoneQuestionMap.put("qid",
                                    tempDoneQuestionInfos[0]); // qid
                            tempDoneQuestionMap.put("q_right_choice",
                                    tempDoneQuestionInfos[1]); // Qkey
                            tempDoneQuestionMap.put("qscore",
                                    tempDoneQuestionInfos[2]); // score
                            tempDoneQuestionMap.put("q_user_choice",
                                    tempDoneQuestionInfos[3]); // 用户答案
                            tempDoneQuestionMap.put("q_user_score",
                                    tempDoneQuestionInfos[4]); // qUserScore
                            // 将完成的题目加入到数据表当中。
                            doneQuestionsMap.put(key, tempDoneQuestionMap);
                        }

                        // 有主观题时进入自评，否则直接提交试卷。
                        if (hasSubjectiveQuestions) {
                            // This text may be replaced just below by the unanswered count.
                            btnPaperDoingSubmit.setText("进入自评");
                        } else {
                            btnPaperDoingSubmit.setText("提交试卷");
                        }

                        // 完成从服务器端获取试卷信息之后，完成试卷记录的添加和更新
                        PaperViewHisDB paperViewHisDB = new PaperViewHisDB(
                                PaperDoing.this);
                        // Records the visit in the local history table. pId must parse as an int
                        // here.
                        paperViewHisDB.insertOrUpdate(Integer.parseInt(pId),
                                paperTitle);

                        tvPaperDoingTitle.setText(paperTitle);

                        // 根据unDoneQuesList的大小设定开始做题按钮的显示信息，如果不为0，显示未完成题数目。
                        // 选择未完成道题数目，点击时显示弹出对话框。
                        if (unDoneQuesList.size() > 0) {
                            // Opens on the first unanswered objective question. qseq is 1-based,
                            // so sequence 3 gives index 2. With no open questions, the index keeps
                            // its initial 0.
                            currentQuesSeq = Integer.parseInt(unDoneQuesList.get(0)) - 1;
                            btnPaperDoingSubmit.setText(unDoneQuesList.size() + "道未选");
                        }

                        ArrayAdapter<String> adapterSpinnerQuestionsNum = new ArrayAdapter<String>(
                                PaperDoing.this, R.layout.ese_spinner_text,
                                questionsNumList) {

                            @Override
                            public View getDropDownView(int position,
                                                        View convertView, ViewGroup parent) {
                                // A new TextView is built for every row, so convertView is never
                                // reused.
                                TextView questionSeq = new TextView(
                                        PaperDoing.this);
                                questionSeq.setTextColor(Color.BLACK);
                                questionSeq.setTextSize(18);
                                questionSeq.setPadding(20, 15, 0, 15);

                                // 首先获取position对应的question内容
                                String currentDropDownContent = questionsNumList
                                        .get(position);
                                questionSeq.setText(currentDropDownContent);
                                // Cutting off the first and last characters turns 第7题 into 7,
                                // which is the form stored in unDoneQuesList.
                                String seqQuestion_GetDropDownView = currentDropDownContent
                                        .substring(1, currentDropDownContent
                                                .length() - 1);
                                // Grey marks answered objective questions and all subjective ones;
                                // white marks objective questions that are still open.
                                questionSeq.setBackgroundColor(Color.GRAY);
                                if (unDoneQuesList
                                        .contains(seqQuestion_GetDropDownView)) {
                                    questionSeq.setBackgroundColor(Color.WHITE);
                                }
                                return questionSeq;
                            }
                        };

                        adapterSpinnerQuestionsNum
                                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // The adapter is set before the screen is drawn and before the selection
                        // below, so the selection can land on currentQuesSeq.
                        spinnerPaperQuestionsNum
                                .setAdapter(adapterSpinnerQuestionsNum);

                        // 应该是在服务数据了全部初始化之后调用初始化界面的组件。
                        updateWidgetContents();

                        // 初始化加载时调用一次
                        spinnerPaperQuestionsNum.setSelection(currentQuesSeq,
                                true);

                        // 启动倒计时提醒用户
                        timerHandler = new Handler(Looper.getMainLooper());
                        // Runs on the main looper, so dealPaperTimer can update the TextView
                        // directly. When time reaches zero, it raises the timeout dialog and stops
                        // reposting itself, so the dialog appears only once.
                        timerRunnable = new Runnable() {
                            @Override
                            public void run() {

                                dealPaperTimer();

                                // This check runs after dealPaperTimer, so the tick that reaches
                                // zero shows the submission prompt at once.
                                if (remainSeconds <= 0) {

                                    autoSubmitPaperForTimeout();
                                }

                                if (remainSeconds > 0) {

                                    timerHandler.postDelayed(this, 1000);
                                }
                            }
                        };
                        // The first tick is posted only after the paper has loaded, so the
                        // countdown never runs against empty fields.
                        timerHandler.postDelayed(timerRunnable, 1000);
                    } else {
                        CommonUtil.displayToastShort(PaperDoing.this,
                                getString(R.string.http_response_data_exception));
                        finish();
                    }
                } catch (Exception e) {
                    CommonUtil.displayToastShort(PaperDoing.this,
                            getString(R.string.http_response_data_exception));
                    finish();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs when the timeout dialog is confirmed. Like a manual submit, it disables the button
     * before starting SubmitPaperTask.
     */
    private DialogInterface.OnClickListener autoCommitPaperForTimeoutDeal = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // 执行试卷提交服务，然后进入考试结果界面。
            btnPaperDoingSubmit.setEnabled(false);
            new SubmitPaperTask().execute((Void) null);
        }
    };

    /**
     * 超时处理
     */
    private void autoSubmitPaperForTimeout() {
        // The dialog cannot be cancelled, so the only way out is its button, which submits the
        // paper.
        showAlertMessage("您好，做题时间到，试卷将自动提交！",
                autoCommitPaperForTimeoutDeal);
    }

    private void dealPaperTimer() {
        // Does nothing at zero, so remainSeconds never goes below zero.
        if (remainSeconds > 0) {

            --remainSeconds;

            // Reports on every fifth second, e.g. at 10, 5 and 0 when counting down from 12, so
            // the server's copy is refreshed at most five seconds apart.
            if ((remainSeconds % 5) == 0) {
				/* 每5秒通知服务器更新做题时间 */
                updatePaperRemainTime();
            }

            // 剩余时间 /总共时间
            tvPaperDoingRemainTime.setText(DateUtil
                    .formatHourMinSec(remainSeconds)
                    + "/"
                    + DateUtil.formatHourMinSec(paperTotalSeconds));
        }
    }

    private void updatePaperRemainTime() {
        String paperQuestionsInfoUrl = "http://etest.example/ajax/paperrecordremaintime.do";
        // The timestamp makes each request URL distinct, and remainTime carries the current
        // remainSeconds.
        String url = paperQuestionsInfoUrl + "?tmp"
                + System.currentTimeMillis() + "&pid=" + pId + "&remainTime="
                + remainSeconds;
        // The network call runs on a new thread because this method is called from the main-thread
        // timer. The response is ignored.
        new Thread() { // 不在界面线程中访问网络
            public void run() {
                ServerUtil.getResponseFromServerByGet(url, 1);
            }
        }.start();
    }

    private void showAlertMessage(String msg,
            DialogInterface.OnClickListener clickYesDeal) {
        // Shared helper for blocking prompts. Because setCancelable(false) is set, neither Back
        // nor an outside tap can close the dialog; only the positive button can.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage(msg);
        builder.setPositiveButton("确定", clickYesDeal).setCancelable(false)
                .show();
    }

    /**
     * Exposed to the page under the name DealJsReturnValues. The page calls dealSelect with the
     * picked choice letter.
     */
    protected class DealJsReturnValues {
        public void dealSelect(final String choice) {
            // 页面的调用来自其他线程，在界面线程中处理
            runOnUiThread(new Runnable() {
                public void run() {
                    String preUserChoice = "";
                    if (doneCurrentQuestionMap != null) {
                        preUserChoice = doneCurrentQuestionMap.get("q_user_choice");
                    }
                    // 如果preUserChoice 再次选择相同答案不进行处理，暂时不考虑多选之类的题目。
                    if (preUserChoice.length() <= 0 || !preUserChoice.equals(choice)) {
                        // 提交服务器端，保留用户最新的
                        new UpdateAnswerTask().execute(choice);
                    }
                }
            });
        }
    }

    /**
     * Saves one answer for the question on screen and, on success, moves to the next question.
     */
    private class UpdateAnswerTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected void onPreExecute() {
            m_Dialog = ProgressDialog.show(PaperDoing.this, "请等待", "加载中…",
                    true, true);
        }

        @Override
        protected String[] doInBackground(String... params) {
            String newChoice = params[0];
            String url = getResources().getString(R.string.url_paper_update);
            List<NameValuePair> para = new ArrayList<NameValuePair>();
            para.add(new BasicNameValuePair("pid", pId + ""));
            // currentQuestionSequence is read on the background thread. The m_Dialog guard in the
            // navigation handlers keeps it unchanged while this request runs.
            para.add(new BasicNameValuePair("qseq", currentQuestionSequence + ""));
            para.add(new BasicNameValuePair("answer", newChoice + ""));
            para.add(new BasicNameValuePair("remainTime", remainSeconds + ""));
            // The millisecond timestamp makes each request body distinct.
            para.add(new BasicNameValuePair("tmp", System.currentTimeMillis()
                    + ""));

            String ret = ServerUtil.getResponseFromServerByPost(url, 1, para);
            // The choice is returned with the response so that onPostExecute knows which answer
            // was sent.
            return new String[] { ret, newChoice };
        }

        @Override
        protected void onPostExecute(String[] result) {
            m_Dialog.dismiss();

            String retValue = result[0];
            String newChoice = result[1];

            try {

                // On a failed request, the page selection is cleared so the page does not show an
                // answer that was never saved.
                if ("error".equals(retValue)) {
                    CommonUtil.displayToastShort(PaperDoing.this,
                            getString(R.string.http_request_exception));
                    // 清空页面上的选择
                    wvPaperDoingQuestionContent.loadUrl("javascript:emptyChoose()");
                } else {
                    String rc = new JSONObject(retValue).getString("_rc");
                    if ("success".equals(rc)) {
                        // 服务器端更新答案成功。
                        if (null != doneCurrentQuestionMap) {
                            // For an already answered question only the choice is replaced; the
                            // undone list and the button text stay as they are.
                            doneCurrentQuestionMap.remove("q_user_choice");
                            doneCurrentQuestionMap.put("q_user_choice",
                                    newChoice);
                        } else {
                            // 创建当前题目的答案信息
                            doneCurrentQuestionMap = new HashMap<String, String>();
                            // A first answer creates an entry holding only q_user_choice, stores
                            // it under the current sequence, and removes that sequence from the
                            // undone list.
                            doneCurrentQuestionMap.put("q_user_choice",
                                    newChoice);
                            doneQuestionsMap.put(currentQuestionSequence,
                                    doneCurrentQuestionMap);
                            unDoneQuesList.remove(currentQuestionSequence);
                            // The button text then follows the remaining count, e.g. 3 open
                            // questions become 2道未选 after this answer. At zero, the button shows
                            // self-evaluation when there are fewer entries than questions
                            // (unanswered subjective ones remain), and submit otherwise.
                            if (unDoneQuesList.size() > 0) {
                                btnPaperDoingSubmit.setText(unDoneQuesList
                                        .size() + "道未选");
                            } else {
                                if (doneQuestionsMap.size() < totalQuesNum) {
                                    // 客观题已全部选完，但还有题目未作答，需要进入自评。
                                    btnPaperDoingSubmit.setText("进入自评");
                                } else {
                                    btnPaperDoingSubmit.setText("提交试卷");
                                }
                            }
                        }
                        // A successful save moves to the next question automatically, unless this
                        // is the last one.
                        if (currentQuesSeq < (totalQuesNum - 1)) {

                            // 如果不是最后一道会选择就自动到下一题
                            ++currentQuesSeq;
                            spinnerPaperQuestionsNum
                                    .setSelection(currentQuesSeq);
                            updateWidgetContents();
                        } else {
                            Toast.makeText(PaperDoing.this,
                                "已到达本试卷的最后一题.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Any code other than success closes the screen.
                        CommonUtil.displayToastShort(PaperDoing.this,
                                getString(R.string.http_response_data_exception));
                        finish();
                    }
                }
            } catch (Exception e) {
                CommonUtil.displayToastShort(PaperDoing.this,
                        getString(R.string.http_response_data_exception));
                finish();
            }
        }
    }

    /**
     * Submits the paper and opens the next screen, chosen from the submit button's text.
     */
    private class SubmitPaperTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            m_Dialog = ProgressDialog.show(PaperDoing.this, "请等待", "加载中…",
                    true, true);
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = getResources().getString(R.string.url_paper_submit);
            List<NameValuePair> para = new ArrayList<NameValuePair>();
            para.add(new BasicNameValuePair("submitFlag", "true"));
            para.add(new BasicNameValuePair("fromClientFlag", "true"));
            para.add(new BasicNameValuePair("pid", pId + ""));
            para.add(new BasicNameValuePair("qseq", currentQuestionSequence + ""));
            para.add(new BasicNameValuePair("remainTime", remainSeconds + ""));
            para.add(new BasicNameValuePair("tmp", System.currentTimeMillis()
                    + ""));
            String result = ServerUtil.getResponseFromServerByPost(url, 1, para);

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            m_Dialog.dismiss();
            if ("error".equals(result)) {
                CommonUtil.displayToastShort(PaperDoing.this,
                        getString(R.string.http_request_exception));
                finish();
            } else {
                try {
                    String rc = new JSONObject(result).getString("_rc");
                    if ("success".equals(rc)) {
                        // 考试完成后的处理：跳转到报告页面 / 跳转到自评页面
                        Bundle bundle = new Bundle();
                        bundle.putString("paperId", pId);

                        // The button text records the paper's state. Submit leads to the report
                        // and self-evaluation to the self-evaluate screen. An unanswered count can
                        // reach this point only through the timeout path, and then
                        // hasSubjectiveQuestions decides.
                        String btnSubmitText = btnPaperDoingSubmit.getText()
                                .toString();
                        if (btnSubmitText.equals("提交试卷")) {
                            CommonUtil.changeActivity(PaperDoing.this,
                                    PaperViewReport.class, bundle);
                        } else if (btnSubmitText.equals("进入自评")) {
                            CommonUtil.changeActivity(PaperDoing.this,
                                    PaperSelfEvaluate.class, bundle);
                        } else {
                            // 如果btnSubmitText显示未完成题目个数，则按有无主观题决定跳转页面。
                            if (hasSubjectiveQuestions) {
                                CommonUtil.changeActivity(PaperDoing.this,
                                        PaperSelfEvaluate.class, bundle);
                            } else {
                                CommonUtil.changeActivity(PaperDoing.this,
                                        PaperViewReport.class, bundle);
                            }
                        }

                        // Set only after a successful submit; every failure path finishes the
                        // screen without setting it.
                        GlobalSet.setPaperVisitedStateChanged(true);

                    } else {
                        CommonUtil.displayToastShort(PaperDoing.this,
                                getString(R.string.http_response_data_exception));
                        finish();
                    }
                } catch (Exception e) {
                    CommonUtil.displayToastShort(PaperDoing.this,
                            getString(R.string.http_response_data_exception));
                    finish();
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the page and controls for currentQuesSeq. It stores the question's sequence and
     * score in fields, pushes the HTML into the page, refreshes doneCurrentQuestionMap, rebuilds
     * the choice list, and updates the counter and the arrow buttons.
     */
    private void updateWidgetContents() {
        // Before the paper loads the list is null, so only the counter and the buttons below are
        // updated.
        if (paperQuestionsList != null
                && paperQuestionsList.get(currentQuesSeq) != null) {
            Map<String, Object> tempMap = paperQuestionsList
                    .get(currentQuesSeq);
            // 将当前问题的序号存储到全局变量中，用以完善提交当前答案服务。
            currentQuestionSequence = (String) tempMap.get("question_sequence");
            String currentQuesContent = (String) tempMap
                    .get("question_content");
            currentQuesScore = (String) tempMap.get("current_ques_score");
            String currentQuestionType = ((String) tempMap
                    .get("question_type"));

            // A bold heading is added in front, e.g. sequence 7 worth 5 points gives
            // <b>7.(本小题5分)</b> before the content.
            currentQuesContent = "<b>" + currentQuestionSequence + ".(本小题"
                    + currentQuesScore + "分)</b>" + currentQuesContent;
            // The content is passed through StringUtil.getReplacedStringForTransfer before it is
            // placed inside the double-quoted argument of setQuestionContent.
            wvPaperDoingQuestionContent
                    .loadUrl("javascript:setQuestionContent(\""
                            + StringUtil
                            .getReplacedStringForTransfer(currentQuesContent)
                            + "\")");

            // 获取当前问题的结果。
            if (doneQuestionsMap.containsKey(currentQuestionSequence)) {
                // Kept in a field so dealSelect can compare a new pick with the saved one.
                doneCurrentQuestionMap = (Map<String, String>) doneQuestionsMap
                        .get(currentQuestionSequence);
            } else {
                doneCurrentQuestionMap = null;
            }

            Map<String, Object> questionAnswerMap = (Map<String, Object>) tempMap
                    .get("question_answers");
            // Choices left from the previous question are cleared before the new ones are added.
            wvPaperDoingQuestionContent
                    .loadUrl("javascript:removeAllChoiceContent()");

            if (!QuestionUtil.isSubjectiveQuestion(currentQuestionType)) {

                // 创建字符数组，用以保存choiceValue.choiceContent信息。
                String[] questionAnswerArray = new String[questionAnswerMap
                        .size()];

                // The array is sized to the number of choices, so the letters are expected to run
                // from A without gaps.
                Iterator<?> iter = questionAnswerMap.entrySet().iterator();

                while (iter.hasNext()) {
                    Map.Entry<String, String> thisEntry = (Map.Entry<String, String>) iter
                            .next();
                    String key = thisEntry.getKey();
                    String value = thisEntry.getValue();
                    // HashMap order is arbitrary, so each choice is placed by its first letter, A
                    // to F into slots 0 to 5, which fixes the display order. For example, keys D,
                    // A, C, B still show as A, B, C, D.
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

                String questionUserChoice = null;

                if (doneQuestionsMap.containsKey(currentQuestionSequence)) {
                    Map<String, String> tempDoneQuestionMap = (Map<String, String>) doneQuestionsMap
                            .get(currentQuestionSequence);
                    questionUserChoice = tempDoneQuestionMap
                            .get("q_user_choice");
                }
                // Each choice is added with its letter, its escaped text and a flag that is 1 when
                // the letter equals the saved user choice, so a reopened question shows its
                // earlier pick.
                for (int i = 0; i < questionAnswerArray.length; i++) {
                    String answerChoiceValue = questionAnswerArray[i]
                            .substring(0, 1);
                    String answerChoiceContent = StringUtil
                            .getReplacedStringForTransfer(questionAnswerArray[i]);

                    int i1 = (answerChoiceValue.equals(questionUserChoice)) ? 1
                            : 0;
                    wvPaperDoingQuestionContent
                            .loadUrl("javascript:addChoice(\""
                                    + answerChoiceValue + "\",\""
                                    + answerChoiceContent + "\","
                                    + i1
                                    + ")");

                }
            } else {
                // Subjective questions have no choices here; the page shows its own prompt
                // instead.
                wvPaperDoingQuestionContent
                        .loadUrl("javascript:showSubjectQuestionPrompt()");

            }

        }
        // The counter shows the sequence string over the total, e.g. 7/20题.
        tvPaperDoingQuestionSeq.setText(currentQuestionSequence + "/"
                + totalQuesNum + "题" + "         ");

        // Previous is hidden on the first question and Next on the last, matching the bounds that
        // the click handlers enforce.
        if (currentQuesSeq > 0) {
            btnPaperDoingPre.setVisibility(View.VISIBLE);
        } else {
            btnPaperDoingPre.setVisibility(View.INVISIBLE);
        }
        if (currentQuesSeq < (totalQuesNum - 1)) {
            btnPaperDoingNext.setVisibility(View.VISIBLE);
        } else {
            btnPaperDoingNext.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 时间已到时不再计时，以免再次提示并提交
        if (timerHandler != null && remainSeconds > 0) {
            // Any pending tick is removed before reposting, so returning to the screen never runs
            // two tickers. Once time is up nothing is reposted, so the timeout prompt and
            // submission are not repeated.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the ticker while paused freezes the countdown and its five-second reports until
        // onResume.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }

        // Any progress dialog still showing is closed when the screen pauses.
        if (m_Dialog != null && m_Dialog.isShowing()) {
            m_Dialog.dismiss();
        }
    }
}
