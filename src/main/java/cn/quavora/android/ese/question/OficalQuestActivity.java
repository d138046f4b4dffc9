/*
 * Shows questions one at a time, either for one knowledge point or, when type is not 1 (per the
 * toast texts), for a question collection, fetching each question from the server by its 1-based
 * position. onCreate loads a local HTML page into the WebView and starts the first
 * GetOfficalQuestTask. The previous/next buttons and the two spinners change questNum or
 * currentQtype and start a new task. The task posts kid, type, questNum and an optional qtype,
 * then parses the JSON reply and fills the page through JavaScript calls in
 * setQuestContentAndChoice. It also rebuilds the question-number spinner when needed. The steps
 * share state through fields: questNum, currentQtype, isChangedFlag, isFirstLoad, qid and
 * collectNum.
 */
package cn.quavora.android.ese.question;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.AlwaysMarqueeTextView;
import cn.quavora.android.entity.QuestionTypeEnum;
import cn.quavora.android.extended.activity.EseBaseActivity;
import cn.quavora.android.utils.JSONUtil;
import cn.quavora.android.utils.QuestionUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方习题展示页面
 */
public class OficalQuestActivity extends EseBaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private TextView tv_total_quest_num, tv_quest_type;
    private AlwaysMarqueeTextView tv_kpoint_name;
    /**
     * totalNum comes from the latest reply; kid and type come from the intent; qid is the shown
     * question's id, passed on when opening the collection screen.
     */
    private int totalNum, kid, qid, type;

    private WebView wv_offical_quest_content;
    private Spinner sp_offical_quest_sel, sp_qtype_sel;
    private ProgressDialog p_dialog;
    private Button btn_next_quest, btn_pre_quest;
    private Button btnBack;
    private ImageView iv_add_collections;

    /**
     * isChangedFlag marks the question-number spinner for rebuilding after a type change;
     * isFirstLoad lets the type spinner's first selection callback pass without a second fetch,
     * since onCreate already starts one.
     */
    private boolean isChangedFlag = false, isFirstLoad = true;
    private String QUESTS_DATA_URL, currentQtype = "0";
    /**
     * questNum is the 1-based position sent to the server; collectNum 0 means the shown question
     * is not yet collected, and any other value blocks re-collecting.
     */
    private int questNum = 1, collectNum = 0;

    // 选项题型数据项
    private List<String> qtypeIdList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setter.removeTitle();
        setContentView(R.layout.ese_offical_quest_layout);
        Intent intent = getIntent();
        String kpointName = intent.getStringExtra("kname");
        // Missing extras fall back to kid 0 and type 1.
        kid = intent.getIntExtra("kid", 0);
        type = intent.getIntExtra("type", 1);
        tv_kpoint_name = (AlwaysMarqueeTextView) findViewById(R.id.tv_kpoint_name);
        tv_total_quest_num = (TextView) findViewById(R.id.tv_total_quest_num);
        tv_quest_type = (TextView) findViewById(R.id.tv_quest_type);
        btn_next_quest = (Button) findViewById(R.id.btn_next_quest);
        btn_pre_quest = (Button) findViewById(R.id.btn_pre_quest);
        wv_offical_quest_content = (WebView) findViewById(R.id.wv_offical_quest_content);
        sp_offical_quest_sel = (Spinner) findViewById(R.id.sp_offical_quest_sel);
        sp_qtype_sel = (Spinner) findViewById(R.id.sp_qtype_sel);
        iv_add_collections = (ImageView) findViewById(R.id.iv_add_collections);
        // Strips every parenthesised run of digits, so "Functions(12)" is shown as "Functions";
        // the "kname" extra must be present.
        tv_kpoint_name.setText(kpointName.replaceAll("\\(\\d+\\)", ""));
        btn_pre_quest.setOnClickListener(this);
        btn_next_quest.setOnClickListener(this);
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 试题类型选择下拉框
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(OficalQuestActivity.this,
                R.layout.ese_spinner_text, getQuestionTypeData());
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner positions line up with qtypeIdList indexes because getQuestionTypeData fills the
        // labels and the ids in the same loop.
        sp_qtype_sel.setAdapter(adapter2);
        sp_qtype_sel.setOnItemSelectedListener(this);

        iv_add_collections.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only an uncollected question opens the collection screen, with request code 1;
                // the outcome comes back through onActivityResult.
                if (collectNum == 0) {
                    Intent intent = new Intent(OficalQuestActivity.this, OfficalQuestCollectionsActivity.class);
                    intent.putExtra("qid", qid);
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(OficalQuestActivity.this, "该试题收藏过了", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // JavaScript must be enabled so that the later loadUrl("javascript:...") calls reach the
        // functions defined in officalQuest.html.
        WebSettings webSettings1 = wv_offical_quest_content.getSettings();
        webSettings1.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings1.setSupportZoom(true);
        webSettings1.setBuiltInZoomControls(true);
        webSettings1.setJavaScriptEnabled(true);
        webSettings1.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wv_offical_quest_content.loadUrl("file:///android_asset/officalQuest.html");
        QUESTS_DATA_URL = getString(R.string.url_quest_get_by_kpoint);
        // The first fetch uses questNum 1 and currentQtype "0", so no type filter is sent.
        new GetOfficalQuestTask().execute(QUESTS_DATA_URL);
    }

    /**
     * Builds the type labels in enum declaration order and appends the matching id to qtypeIdList
     * at the same index. The entry named "未知" (unknown) becomes the "全部题型" (all types) choice with
     * id "0", which turns the filter off. This runs once, from onCreate; a second call would
     * append duplicate ids.
     */
    private String[] getQuestionTypeData() {
        QuestionTypeEnum[] questionTypeEnums = QuestionTypeEnum.values();
        String[] questionTypes = new String[questionTypeEnums.length];
        int i = 0;
        for (QuestionTypeEnum qtype : questionTypeEnums) {
            if (!qtype.getName().equals("未知")) {
                questionTypes[i] = qtype.getName();
                qtypeIdList.add(qtype.getId());
            } else {
                questionTypes[i] = "全部题型";
                qtypeIdList.add("0");
            }
            i++;
        }
        return questionTypes;
    }

    /**
     * 设置题目内容和选项
     */
    private void setQuestContentAndChoice(JSONObject questObj) throws JSONException {
        // getString and getInt throw JSONException when a key is missing, and onPostExecute
        // catches it; qtype is turned into a String for the enum lookup.
        String qcontent = questObj.getString("qcontent"), qtype = String.valueOf(questObj.getInt("qtype")), qanswer = questObj
                .getString("answer"), qsolv = questObj.getString("qsolv");
        String qeasyError = "";

        // A JSON null read through getString arrives as the text "null", so it is blanked here and
        // for easy-error below rather than shown.
        if (qsolv.equals("null")) {
            qsolv = "";
        }
        // The reply names the easy-error field differently by type: easy_error for type 1,
        // easyError otherwise.
        if (type == 1) {
            qeasyError = questObj.getString("easy_error");
        } else {
            qeasyError = questObj.getString("easyError");
        }
        if (qeasyError.equals("null")) {
            qeasyError = "";
        }

        JSONObject qchoiceJSONObject = questObj.getJSONObject("qchoice");
        tv_quest_type.setText("题型：" + QuestionTypeEnum.getQuestionTypeEnumById(qtype).getName());
        // Clears the previous question's choices and answer display before new content is pushed;
        // these calls queue on the same WebView ahead of the fill calls below.
        wv_offical_quest_content.loadUrl("javascript:removeChoice()");
        wv_offical_quest_content.loadUrl("javascript:resetAnswerDisplayState()");

        // Single-choice and true/false questions list their options: each key of qchoice is added
        // in the order JSONUtil returns for the key names.
        if (QuestionTypeEnum.getQuestionTypeEnumById(qtype).equals(QuestionTypeEnum.SINGLE_SELECTION)
                || QuestionTypeEnum.getQuestionTypeEnumById(qtype).equals(QuestionTypeEnum.FALSE_QUESTION)) {
            List<String> sortedQchoiceList = JSONUtil.convertJsonArrayToSortedList(qchoiceJSONObject.names());
            for (String choiceOption : sortedQchoiceList) {
                String choiceContent = qchoiceJSONObject.getString(choiceOption);
                // Keys and texts pass through StringUtil.getReplacedStringForTransfer because they
                // are embedded inside double-quoted JavaScript string literals.
                wv_offical_quest_content.loadUrl("javascript:addChoice(\""
                        + StringUtil.getReplacedStringForTransfer(choiceOption) + "\",\""
                        + StringUtil.getReplacedStringForTransfer(choiceContent) + "\")");
            }
        } else if (QuestionTypeEnum.getQuestionTypeEnumById(qtype).equals(QuestionTypeEnum.FILL_VACANCY)) {
            // Fill-in-the-blank questions rewrite the content, and build the answer from the raw
            // qchoice text together with the answer field.
            qcontent = QuestionUtil.getTransformedFillVacancyQcontent(qcontent);
            qanswer = QuestionUtil.getTransformedFillVacancyQanswer(questObj.getString("qchoice"), qanswer);
        } else {
            // For every other type, the displayed answer is the qchoice entry keyed "H", replacing
            // the answer field.
            qanswer = qchoiceJSONObject.getString("H");
        }
        // Content is set after the choices; answer, solution and easy-error text go to the page in
        // one call.
        wv_offical_quest_content.loadUrl("javascript:setQuestionContent(\""
                + StringUtil.getReplacedStringForTransfer(qcontent) + "\")");
        wv_offical_quest_content.loadUrl("javascript:setQuestionAnswer(\""
                + StringUtil.getReplacedStringForTransfer(qanswer) + "\",\""
                + StringUtil.getReplacedStringForTransfer(qsolv) + "\",\""
                + StringUtil.getReplacedStringForTransfer(qeasyError) + "\")");
    }

    /**
     * The buttons move questNum by one and sync the number spinner; because questNum already
     * equals position + 1 when the spinner calls back, onItemSelected does not fetch a second
     * time.
     */
    @Override
    public void onClick(View v) {
        // 上一题被点击
        if (v == btn_pre_quest) {
            questNum--;
            sp_offical_quest_sel.setSelection(questNum - 1, true);
            new GetOfficalQuestTask().execute(QUESTS_DATA_URL);
        }
        // 下一题被点击
        if (v == btn_next_quest) {
            questNum++;
            sp_offical_quest_sel.setSelection(questNum - 1, true);
            new GetOfficalQuestTask().execute(QUESTS_DATA_URL);
        }
    }

    /**
     * Both spinners share this listener and are told apart by identity.
     */
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        if (sp_offical_quest_sel == arg0) {
            // The equality check skips a fetch when the selection came from onClick, or from
            // setting a fresh adapter (position 0 while questNum is 1).
            if (questNum != (position + 1)) {
                questNum = position + 1;
                new GetOfficalQuestTask().execute(QUESTS_DATA_URL);
            }
        } else if (sp_qtype_sel == arg0) {
            // A type change restarts at question 1 and flags the number spinner for rebuilding,
            // since the new filter can change totalNum.
            questNum = 1;
            isChangedFlag = true;
            currentQtype = qtypeIdList.get(position);
            if (!isFirstLoad) {
                new GetOfficalQuestTask().execute(QUESTS_DATA_URL);
            } else {
                isFirstLoad = false;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Result code 1 from the collection screen marks the question collected: the icon switches and
     * collectNum rises above 0, so a further tap only shows the toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            iv_add_collections.setImageResource(R.drawable.ese_icon_had_collect);
            collectNum++;
        }
    }

    /**
     * 获取当前知识点对应的试题
     */
    private class GetOfficalQuestTask extends AsyncTask<String, Integer, String> {
        /**
         * One dialog is created on the first fetch and shown again on later ones.
         */
        @Override
        protected void onPreExecute() {
            if (p_dialog == null) {
                p_dialog = ProgressDialog.show(OficalQuestActivity.this, "请等待", "数据加载中...");
            } else {
                p_dialog.show();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the request URL; the question is addressed by kid, type and position
            // rather than by qid.
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("kid", String.valueOf(kid)));
            nvps.add(new BasicNameValuePair("type", String.valueOf(type)));
            nvps.add(new BasicNameValuePair("questNum", String.valueOf(questNum)));
            // This is a string comparison: "0" sends no qtype, and an id that sorts after "0"
            // sends the filter.
            if (currentQtype.compareTo("0") > 0) {
                nvps.add(new BasicNameValuePair("qtype", currentQtype));
            }
            return ServerUtil.getResponseFromServerByPost(params[0], 1, nvps);
        }

        /**
         * Shows or hides the type label, the collect icon and the divider together.
         */
        private void setWidgetState(int visibleId) {
            tv_quest_type.setVisibility(visibleId);
            iv_add_collections.setVisibility(visibleId);
            findViewById(R.id.v_line).setVisibility(visibleId);
        }

        /**
         * 请求返回时，对页面进行赋值显示
         */
        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it also closes when the reply cannot be
            // read.
            p_dialog.dismiss();
            JSONObject jo;
            try {
                jo = new JSONObject(result);
                // Any _rc other than "success" leaves the screen unchanged and shows no message.
                if (jo.getString("_rc").equals("success")) {
                    JSONObject questDataJsonObject = jo.getJSONObject("questDataJsonObject");
                    totalNum = questDataJsonObject.getInt("totalNum");
                    // 两道题以上
                    if (totalNum > 1) {
                        setQuestContentAndChoice(questDataJsonObject.getJSONObject("quest"));
                        setWidgetState(View.VISIBLE);
                        wv_offical_quest_content.setVisibility(View.VISIBLE);
                        sp_offical_quest_sel.setVisibility(View.VISIBLE);
                        tv_total_quest_num.setVisibility(View.VISIBLE);
                        tv_total_quest_num.setVisibility(View.VISIBLE);
                        tv_total_quest_num.setText("共" + totalNum + "题");
                        // qid and collectNum from this reply drive the collection click handler
                        // and its icon.
                        qid = questDataJsonObject.getJSONObject("quest").getInt("qid");
                        collectNum = questDataJsonObject.getJSONObject("quest").getInt("collectionNum");
                        if (collectNum == 0) {
                            iv_add_collections.setImageResource(R.drawable.ese_icon_add_collections);
                        } else {
                            iv_add_collections.setImageResource(R.drawable.ese_icon_had_collect);
                        }
                        // 动态设置题目选择条
                        if ((sp_offical_quest_sel.getAdapter() == null) || isChangedFlag) {
                            String[] questNumArray = new String[totalNum];
                            for (int i = 0; i < totalNum; i++) {
                                questNumArray[i] = "第" + (i + 1) + "题";
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(OficalQuestActivity.this,
                                    R.layout.ese_spinner_text, questNumArray);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            sp_offical_quest_sel.setAdapter(adapter);
                            sp_offical_quest_sel.setOnItemSelectedListener(OficalQuestActivity.this);
                            isChangedFlag = false;
                        }
                        // 根据当前试题的序号设置上一题、下一题按钮是否可见
                        if (questNum == 1) {
                            btn_pre_quest.setVisibility(View.INVISIBLE);
                            btn_next_quest.setVisibility(View.VISIBLE);
                        } else if (questNum < totalNum) {
                            btn_pre_quest.setVisibility(View.VISIBLE);
                            btn_next_quest.setVisibility(View.VISIBLE);
                        } else if (questNum == totalNum) {
                            btn_pre_quest.setVisibility(View.VISIBLE);
                            btn_next_quest.setVisibility(View.INVISIBLE);
                        }
                        // 只有一道题
                    } else if (totalNum == 1) {
                        setWidgetState(View.VISIBLE);
                        btn_pre_quest.setVisibility(View.INVISIBLE);
                        btn_next_quest.setVisibility(View.INVISIBLE);
                        sp_offical_quest_sel.setVisibility(View.GONE);
                        wv_offical_quest_content.setVisibility(View.VISIBLE);
                        tv_total_quest_num.setVisibility(View.VISIBLE);
                        qid = questDataJsonObject.getJSONObject("quest").getInt("qid");
                        collectNum = questDataJsonObject.getJSONObject("quest").getInt("collectionNum");
                        if (collectNum == 0) {
                            iv_add_collections.setImageResource(R.drawable.ese_icon_add_collections);
                        } else {
                            iv_add_collections.setImageResource(R.drawable.ese_icon_had_collect);
                        }
                        setQuestContentAndChoice(questDataJsonObject.getJSONObject("quest"));
                        tv_total_quest_num.setText("共" + totalNum + "题," + "第" + questNum + "题");
                        // 没有试题返回
                    } else {
                        setWidgetState(View.INVISIBLE);
                        btn_pre_quest.setVisibility(View.INVISIBLE);
                        btn_next_quest.setVisibility(View.INVISIBLE);
                        sp_offical_quest_sel.setVisibility(View.INVISIBLE);
                        wv_offical_quest_content.setVisibility(View.INVISIBLE);
                        tv_total_quest_num.setVisibility(View.INVISIBLE);
                        if (currentQtype.compareTo("0") > 0) {
                            if (type == 1) {
                                Toast.makeText(OficalQuestActivity.this, "该知识点下暂无该题型的试题", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(OficalQuestActivity.this, "该试题收藏夹下暂无该题型的试题", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (type == 1) {
                                Toast.makeText(OficalQuestActivity.this, "该知识点下暂无试题", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(OficalQuestActivity.this, "该试题收藏夹下暂无试题", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A malformed reply or a missing key ends here with a generic retry toast.
                e.printStackTrace();
                Toast.makeText(OficalQuestActivity.this, "程序执行异常，请稍后重试", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 试题还没有返回时关闭界面，先关掉进度框
        if (p_dialog != null && p_dialog.isShowing()) {
            p_dialog.dismiss();
        }
    }
}
