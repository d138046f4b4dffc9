/*
 * Shows the introduction of one paper and lets the user start, continue, evaluate, view the report
 * for or redo it. On create and on every restart, GetPaperInfoTask posts the pid, parses the reply
 * into the shared Paper, rebuilds four key/content rows for the list and labels the do button by
 * the record status. A do-button click opens the answering, self-evaluation or report screen
 * chosen by that same status, passing paperId and title. The redo button asks for confirmation and
 * runs AddRecordTask, which opens the answering screen only on a confirmed server result. A click
 * before the first load completes reads the Paper as it was constructed.
 */
package cn.quavora.android.ese.paper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.PaperIntroduceAdapter;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.entity.UserPaperState;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 试卷介绍
 */
public class ShowIntroduceOfPaperActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Replaced by each GetPaperInfoTask run in onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog dialog;
	/**
	 * Read once from the intent, sent as "pid" by both tasks and passed on to the next screens as
	 * the string "paperId".
	 */
	private int pid;
	private ListView lvIntroduce;
	private Button btnDo;
	private Button btnRedo;

	/**
	 * Rows for PaperIntroduceAdapter, each with a "key" label and a "content" value, rebuilt on
	 * every successful load.
	 */
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled by GetPaperInfoTask; onClick and AddRecordTask read its title and record status.
	 */
	private Paper paper = new Paper();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ese_paper_introduce);
		// The launching intent must carry extras or this throws; a missing "pid" key gives 0.
		pid = getIntent().getExtras().getInt("pid");

		lvIntroduce = (ListView) findViewById(R.id.lv_introduce);
		btnDo = (Button) findViewById(R.id.btn_do);
		btnRedo = (Button) findViewById(R.id.btn_redo);

		new GetPaperInfoTask().execute();
		btnDo.setOnClickListener(ShowIntroduceOfPaperActivity.this);
		btnRedo.setOnClickListener(ShowIntroduceOfPaperActivity.this);
	}

	@Override
	public void onClick(View v) {
		// Both values are strings; the title is null until a load has set it.
		Bundle bundle = new Bundle();
		bundle.putString("paperId", pid + "");
		bundle.putString("title", paper.getTitle());
		if (v == btnDo) {
			// UNSTART and UNDONE both open PaperDoing with the same bundle; a status outside the
			// four checked ids makes the click do nothing.
			if (paper.getRstatus() == UserPaperState.UNSTART.getId()) {
				// 开始答卷
				CommonUtil.changeActivityWithoutFinish(
						ShowIntroduceOfPaperActivity.this, PaperDoing.class,
						bundle);
			} else if (paper.getRstatus() == UserPaperState.UNDONE.getId()) {
				// 继续答卷
				CommonUtil.changeActivityWithoutFinish(
						ShowIntroduceOfPaperActivity.this, PaperDoing.class,
						bundle);
			} else if (paper.getRstatus() == UserPaperState.DONE_OBJECTIVE
					.getId()) {
				// 自我评估
				CommonUtil.changeActivityWithoutFinish(
						ShowIntroduceOfPaperActivity.this,
						PaperSelfEvaluate.class, bundle);
			}else if(paper.getRstatus() == UserPaperState.DONE.getId()){
				// 查看报告
				CommonUtil.changeActivityWithoutFinish(
						ShowIntroduceOfPaperActivity.this,
						PaperViewReport.class, bundle);
			}
		}else if(v == btnRedo){
			// 重做试卷
			new AlertDialog.Builder(ShowIntroduceOfPaperActivity.this)
					  .setTitle(R.string.str_etest_redo)
					  .setMessage(R.string.str_etest_redo_tips)
					  .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {   
			         public void onClick(DialogInterface dialog, int which) {
			        	 // No progress dialog is shown for this request; the answering screen
			        	 // opens only from the task's onPostExecute.
			        	 new AddRecordTask().execute();
			         }   
			    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {   
			        public void onClick(DialogInterface dialog, int which) {
			            dialog.dismiss();   
			        }   
			    }).show(); 
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads when the user returns from a screen opened here, so the status and the do-button
		// label are fetched again.
		new GetPaperInfoTask().execute();
	}

	private class GetPaperInfoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// The dialog is cancelable, but cancelling it does not stop the task; onPostExecute
			// still runs and dismisses it.
			dialog = ProgressDialog.show(ShowIntroduceOfPaperActivity.this,
					"请等待", "加载中……", true, true);
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_paper_info);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("pid", pid + ""));
			// The reply is either the JSON text or the literal "error", which onPostExecute checks
			// first.
			String result = ServerUtil.getResponseFromServerByPost(url, 1, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			// A reply whose "_rc" is not "success" falls through with no message and leaves the
			// screen unchanged.
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(
						ShowIntroduceOfPaperActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						JSONObject paperPreviewInfo = jo
								.getJSONObject("paperPreviewInfo");
						JSONObject paperInfo = paperPreviewInfo
								.getJSONObject("paper_info");
						paper.setPid(paperInfo.getInt("pid"));
						paper.setTitle(paperInfo.getString("title"));
						String key = ":";
						String structure = paperInfo.getString("structure");
						// The question count is the text between the first ':' and the first ',', or
						// the closing '}' when there is no ','. For example, {"qNum":20,"pNum":5} and
						// {"qNum":20} give 20. The structure must have a ':' before its first ','.
						int end = structure.indexOf(",") < 0 ? structure.lastIndexOf("}") : structure.indexOf(",");
						paper.setQuestNum(Integer.parseInt(structure.substring(
								structure.indexOf(key) + key.length(), end)));
						paper.setFinishNum(paperPreviewInfo.getInt("done_users_num"));
						paper.setPscore(paperInfo.getInt("pscore"));
						// org.json represents a JSON null as JSONObject.NULL, whose toString is
						// "null", so a paper without a record is treated as UNSTART.
						if (!"null".equals(paperPreviewInfo.get("paper_record").toString())) {
							JSONObject paperRecord = paperPreviewInfo
									.getJSONObject("paper_record");
							paper.setRstatus(paperRecord.getInt("status"));
						} else {
							paper.setRstatus(UserPaperState.UNSTART.getId());
						}

						// 重新加载时先清空旧的介绍条目
						list.clear();

						// 试卷名称
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("key", "测评名称");
						map.put("content", paper.getTitle());
						list.add(map);

						// 试题数量
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("key", "试题数量");
						map1.put("content", "共计" + paper.getQuestNum() + "道");
						list.add(map1);

						// 完成人数
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("key", "完成人数");
						map2.put("content", paper.getFinishNum() + "人次");
						list.add(map2);

						// 总分数
						HashMap<String, Object> map3 = new HashMap<String, Object>();
						map3.put("key", "总分数");
						map3.put("content", paper.getPscore() + "分");
						list.add(map3);

						// A new adapter is set on each load instead of notifying the old one.
						lvIntroduce
								.setAdapter(new PaperIntroduceAdapter(
										ShowIntroduceOfPaperActivity.this,
										list));

						if (paper.getRstatus() == UserPaperState.UNSTART
								.getId()) {
							btnDo.setText(R.string.str_etest_begin);
						} else if (paper.getRstatus() == UserPaperState.UNDONE
								.getId()) {
							btnDo.setText(R.string.str_etest_continue);
						} else if (paper.getRstatus() == UserPaperState.DONE_OBJECTIVE
								.getId()) {
							btnDo.setText(R.string.str_etest_self_evaluate);
						} else if (paper.getRstatus() == UserPaperState.DONE
								.getId()) {
							btnDo.setText(R.string.str_etest_view_reprot);
							// The redo button is only ever made visible here, for a finished
							// paper; its starting visibility comes from the layout.
							btnRedo.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					// Any missing key or malformed number in the structure ends parsing here;
					// fields already set on the Paper before the failure keep their new values.
					CommonUtil.displayToastShort(
							ShowIntroduceOfPaperActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Creates a new answer record for the paper with the redo flag set, then opens the answering
	 * screen if the server confirms.
	 */
	private class AddRecordTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String url = getString(R.string.url_paper_record_add);
			List<NameValuePair> para = new ArrayList<NameValuePair>();
			para.add(new BasicNameValuePair("pid",pid + ""));
			// Uses the two-argument post overload, unlike GetPaperInfoTask.
			para.add(new BasicNameValuePair("redoFlag","true"));
			String result = ServerUtil.getResponseFromServerByPost(url, para);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Stays false on "error", on a parse failure and on a non-success "_rc", so only a
			// true "resultFlag" from the server leads on.
			boolean resultFlag = false;
			if ("error".equals(result)) {
				CommonUtil.displayToastShort(
						ShowIntroduceOfPaperActivity.this,
						getString(R.string.http_request_exception));
			} else {
				try {
					JSONObject jo = new JSONObject(result);
					if ("success".equals(jo.getString("_rc"))) {
						resultFlag = jo.getBoolean("resultFlag");
					}
				} catch (JSONException e) {
					CommonUtil.displayToastShort(
							ShowIntroduceOfPaperActivity.this,
							getString(R.string.http_response_data_exception));
					e.printStackTrace();
				}
			}
			if (resultFlag ) {
				//开始答卷
				Bundle bundle = new Bundle();
				// Same keys as the bundle built in onClick, so PaperDoing receives the same data
				// whether started normally or by redo.
				bundle.putString("paperId", pid + "");
				bundle.putString("title", paper.getTitle());
				CommonUtil.changeActivityWithoutFinish(
						ShowIntroduceOfPaperActivity.this, PaperDoing.class,
						bundle);
			}
		}
	}
}
