/*
 * Lets the user save a question into a collection folder: either a new folder named in the text
 * field, or an existing one picked from the list. On start it reads qid from the intent, plus a
 * local picture path when qid is -1. It then runs a background task that loads the existing
 * folders of the matching type into collectionList and the list adapter. The confirm button runs
 * the same task class in create or add mode, chosen by the radio-state flag; the radio button sets
 * that flag true and the Observer callback sets it false. Online questions are added through a
 * server call and picture questions are written to the local ImageQuestDb; either success finishes
 * the activity with result code 1.
 */
package cn.quavora.android.ese.question;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.OfficalQuesColletionAdapter;
import cn.quavora.android.db.ImageQuestDb;
import cn.quavora.android.entity.ImageQuest;
import cn.quavora.android.extended.activity.BaseListActivity;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存试题到收藏集合
 */
public class OfficalQuestCollectionsActivity extends BaseListActivity implements OnClickListener, Observer {
	/**
	 * Operation codes for the task; each one selects a branch in doInBackground and in
	 * onPostExecute.
	 */
	private static final int GET_OFFICAL_QUEST_COLLECTIONS = 1;
	private static final int CREATE_OFFICAL_QUEST_COLLECTIONS = 2;
	private static final int ADD_OFFICAL_QUEST_TO_COLLECTION = 3;
	
	private EditText et_new_collections_name;
	private RadioButton rb_new_collecion_sel;
	private Button btn_offical_quest_collect_confirm;
	private Button btnBack;
	private ListView tv_have_collection_names;
	private List<Map<String, String>> collectionList=new ArrayList<Map<String, String>>();
	private OfficalQuesColletionAdapter adapter;
	/**
	 * True means confirm creates a new folder from the text field; false means it adds to the
	 * folder selected in the adapter. It starts true, so create mode is the default.
	 */
	private boolean rb_new_collecion_sel_check_state=true;
	/**
	 * Question id from the intent, 0 when the extra is absent; -1 marks a local picture question,
	 * whose only data is picPath.
	 */
	private int qid;
	private String picPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setter.removeTitle();
		setContentView(R.layout.ese_offical_quest_collections_layout);
		
		et_new_collections_name = (EditText) findViewById(R.id.et_new_collections_name);
		rb_new_collecion_sel = (RadioButton) findViewById(R.id.rb_new_collecion_sel);
		btn_offical_quest_collect_confirm = (Button) findViewById(R.id.btn_offical_quest_collect_confirm);
		tv_have_collection_names = this.getListView();
		rb_new_collecion_sel.setChecked(rb_new_collecion_sel_check_state);

		rb_new_collecion_sel.setOnClickListener(this);
		btn_offical_quest_collect_confirm.setOnClickListener(this);
		
		btnBack = (Button) this.findViewById(R.id.btn_back);
		qid = getIntent().getIntExtra("qid", 0);
		//将试题添加到收藏集合类型 qid=-1 为本地图片试题收藏   其他为在线试题收藏
		if (qid==-1) {
			picPath=getIntent().getStringExtra("picPath");
		}
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OfficalQuestCollectionsActivity.this.finish();
			}
		});
		// Loads the existing folders first, because validateField's duplicate check reads the
		// collectionList this fills and the add branch reads the adapter it creates.
		new OfficalQuestCollectionsDataTask(GET_OFFICAL_QUEST_COLLECTIONS)
		.execute(getString(R.string.url_quest_get_collection));
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		if (v==rb_new_collecion_sel) {
			// The list selections are cleared only when switching away from existing-folder mode,
			// so repeated clicks in create mode do nothing.
			if (!rb_new_collecion_sel_check_state) {
				adapter.removeCheckedState();//移除选项选中状态
				rb_new_collecion_sel_check_state=true;
			}
		}else if (v==btn_offical_quest_collect_confirm) {
			//创建新的试题收藏集合
			String collectionFolderName = et_new_collections_name.getText().toString().trim();
			if (rb_new_collecion_sel_check_state) {
				if (validateField(collectionFolderName)) {
					// Passes both URLs: the create URL is used first, then the add URL with the
					// new folder's id.
					new OfficalQuestCollectionsDataTask(CREATE_OFFICAL_QUEST_COLLECTIONS)
					.execute(getString(R.string.url_quest_create_collection),getString(R.string.url_quest_add_collection));
				}
			}else {//添加选中收藏集合
				// Here the params are the add URL and then the selected folder's id string, the
				// reverse of the helper's argument order.
				new OfficalQuestCollectionsDataTask(ADD_OFFICAL_QUEST_TO_COLLECTION)
				.execute(getString(R.string.url_quest_add_collection),adapter.getSelectedCollectionMap().get("folderId"));
			}
		}
	}
	/**
	 * 异步获取收藏集合
	 *
	 */
	private class OfficalQuestCollectionsDataTask extends AsyncTask<String, Integer, String>{
		/**
		 * One of the three operation codes, fixed per task instance because each AsyncTask runs
		 * only once.
		 */
		int operateType;
		
		OfficalQuestCollectionsDataTask(int operateType){
			this.operateType=operateType;
		}
		@Override
		protected String doInBackground(String... params) {
			String response="";
			if (operateType==GET_OFFICAL_QUEST_COLLECTIONS) {
				List<NameValuePair>parameters=new ArrayList<NameValuePair>();
				// Folder type 5 lists picture-question folders and 1 lists online-question
				// folders; the create branch sends the same value as cf.type.
				if (qid==-1) {
					parameters.add(new BasicNameValuePair("folderType", "5"));
				} else {
					parameters.add(new BasicNameValuePair("folderType", "1"));
				}
				response = ServerUtil.getResponseFromServerByPost(params[0], 1,parameters);
			}else if (operateType==CREATE_OFFICAL_QUEST_COLLECTIONS) {
				//创建收藏集合
				List<NameValuePair>parameters=new ArrayList<NameValuePair>();
				if (qid==-1) {
					parameters.add(new BasicNameValuePair("cf.type", "5"));
				} else {
					parameters.add(new BasicNameValuePair("cf.type", "1"));
				}
				parameters.add(new BasicNameValuePair("cf.name", et_new_collections_name.getText().toString().trim()));
				parameters.add(new BasicNameValuePair("cf.num", "0"));
				// This is the only request here sent with GBK encoding, and it is the one carrying
				// the typed folder name.
				response = ServerUtil.getResponseFromServerByPost(params[0], 1,parameters,"GBK");
				//将收藏添加到新建收藏集合
				try {
					// On success, the create reply's folderId goes straight into the add step, so
					// the returned value is the add reply. If creation fails or the reply is not
					// JSON, the create reply itself is returned and onPostExecute finds no
					// success.
					JSONObject jo=new JSONObject(response);
					if (jo.getString("_rc").equals("success")) {
						int folderId=jo.getInt("folderId");
						//qid=-1 本地插入图片试题数据库
						if (qid==-1) {
							response=addImageQuestToCollection(String.valueOf(folderId));
						}else {
							//将收藏试题添加到刚创建的收藏集合
							response=addQuestToCollection(String.valueOf(folderId),params[1]);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else {
				if (qid==-1) {
					//加入试题集合到已有集合
					response=addImageQuestToCollection(String.valueOf(params[1]));
				}else {
					//加入试题到已有集合
					response=addQuestToCollection(params[1],params[0]);
				}
			}
			return response;
		}
		//添加试题到集合
		private String addQuestToCollection(String folderId,String urlString){
			// Always sends folderType 1, so it serves online questions only; picture questions go
			// through addImageQuestToCollection instead.
			List<NameValuePair>parameters=new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("folderId", folderId));
			parameters.add(new BasicNameValuePair("objId", String.valueOf(qid)));
			parameters.add(new BasicNameValuePair("folderType", "1"));
			String response = ServerUtil.getResponseFromServerByPost(urlString, 1,parameters);
			return response;
		}
		//添加图片试题到收藏集合
		private String addImageQuestToCollection(String folderId){
			// Stores the picture path, the folder id and the current user's id in the local
			// database with no server call; folderId must be a numeric string, or parseInt throws.
			ImageQuest imageQuest=new ImageQuest();
			imageQuest.setPicPath(picPath);
			imageQuest.setCollectFolderId(Integer.parseInt(folderId));
			imageQuest.setWebId(Integer.parseInt(String.valueOf(UserSession.userAccount.getId())));

			ImageQuestDb imageQuestDb=new ImageQuestDb(OfficalQuestCollectionsActivity.this);
			imageQuestDb.insertImageQuest(imageQuest);
			// Sentinel string that onPostExecute checks before any JSON parsing.
			return "createImgQuestSuccess";
		}
		@Override
		protected void onPostExecute(String result) {
			//图片收藏试题成功后返回此
			if ("createImgQuestSuccess".equals(result)) {
				Toast.makeText(OfficalQuestCollectionsActivity.this, "该图片试题收藏成功", Toast.LENGTH_SHORT).show();
				OfficalQuestCollectionsActivity.this.setResult(1);
				OfficalQuestCollectionsActivity.this.finish();
			}else {
				try {
					JSONObject jo=new JSONObject(result);
					// A reply without success leaves the screen open and shows no message.
					if (jo.getString("_rc").equals("success")) {
						if (operateType==GET_OFFICAL_QUEST_COLLECTIONS) {
							// Each array item becomes a map with folderId and folderName keys, the
							// same keys that onClick and validateField read back.
							JSONArray ja=jo.getJSONArray("collectionJSONArray");
							for (int i = 0; i < ja.length(); i++) {
								Map<String, String>map=new HashMap<String, String>();
								map.put("folderId", ja.getJSONObject(i).getString("folderId"));
								map.put("folderName", ja.getJSONObject(i).getString("folderName"));
								collectionList.add(map);
							}
							adapter=new OfficalQuesColletionAdapter(OfficalQuestCollectionsActivity.this, collectionList,OfficalQuestCollectionsActivity.this);
							tv_have_collection_names.setAdapter(adapter);
						}else {
							// Any other successful operation means a question was added online, so
							// the activity closes with result code 1.
							Toast.makeText(OfficalQuestCollectionsActivity.this, "该试题收藏成功", Toast.LENGTH_SHORT).show();
							OfficalQuestCollectionsActivity.this.setResult(1);
							OfficalQuestCollectionsActivity.this.finish();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			}
		}
	}

	private boolean validateField(String collectionFolderName) {
		// Rejects an empty, already trimmed name and any name equal to a loaded folderName. The
		// comparison is exact, so with an existing "Math" the input "math" is accepted.
		if (!collectionFolderName.equals("")) {
			//校验新建收藏集合与已存在重名
			for (Map<String, String> collectionMap : collectionList) {
				if (collectionMap.get("folderName").equals(collectionFolderName)) {
					Toast.makeText(this, "该试题收藏夹名称已存在", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			return true;
		} else {
			Toast.makeText(this, "新建的试题收藏夹名称不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
	}


	@Override
	public void update(Observable observable, Object data) {
		// Any Observable notification switches to existing-folder mode and unchecks the radio
		// button, so the next confirm adds to the selected folder.
		rb_new_collecion_sel_check_state=false;
		rb_new_collecion_sel.setChecked(rb_new_collecion_sel_check_state);
	}
}
