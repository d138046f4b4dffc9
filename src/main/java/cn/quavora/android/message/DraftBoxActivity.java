/*
 * Lists the saved message drafts of the signed-in user and reopens a chosen one in the matching
 * compose screen. onCreate reads the drafts properties file once into two lists: draftsList keeps
 * only entries whose webId equals the current user's id and backs the adapter, while totalList
 * keeps every non-empty entry and decides whether the file may be emptied. A tap, or an Observer
 * update carrying a JSON position, looks the entry up in draftsList, opens the compose screen
 * keyed by the draft's save time, then finishes this screen.
 */
package cn.quavora.android.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.DraftsAdapter;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.utils.InitTopInc;
import cn.quavora.android.utils.UserSession;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.json.JSONObject;

public class DraftBoxActivity extends JxtBaseActivity implements Observer, AdapterView.OnItemClickListener {

	private Button btn_back;
	private ListView lvDrafts;
	/**
	 * Drafts of the current user in adapter order; positions from taps and from update index into
	 * this list.
	 */
	private List<HashMap<String, Object>> draftsList;
	/**
	 * All readable drafts of any user; set to null when reading fails, which keeps the file from
	 * being emptied.
	 */
	private List<HashMap<String, Object>> totalList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draft_box_layout);
		super.setCurrentActivity(this);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		InitTopInc initTopInc = new InitTopInc(this);
		// The title comes from the funcName extra, so the launching Intent must carry extras.
		initTopInc.initTopIncInfo(getIntent().getExtras().getString("funcName"));

		lvDrafts = (ListView) findViewById(R.id.lv_draft_box_list);
		initDraftsList();
		showDrafts();
		// The file is emptied only after a complete read found no non-empty draft for any user; a
		// null totalList from a read error skips this, so drafts of other accounts stay on disk.
		if (totalList != null && totalList.size() == 0) {
			clearFile();
		}
		
		lvDrafts.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// User type 0 gets TeaMsgSendActivity with the draft's msgType, destUserType and a title
		// from getFuncName; user type 2 gets ConMsgSendActivity with a fixed title. destUserType
		// is cast to Integer, so the stored JSON value must be an int.
		HashMap<String, Object> hashMap = draftsList.get(position);
		Intent intent = new Intent();
		if (UserSession.userAccount.getUserType() == 0) {
			intent.setClass(DraftBoxActivity.this, TeaMsgSendActivity.class);
			String msgType = hashMap.get("msgType").toString();
			int destUserType = (Integer) hashMap.get("destUserType");
			intent.putExtra("draftSaveTime", hashMap.get("time").toString());
			intent.putExtra("funcName", getFuncName(msgType, destUserType));
			intent.putExtra("msgType", msgType);
			intent.putExtra("destUserType", destUserType);
		} else if (UserSession.userAccount.getUserType() == 2) {
			intent.setClass(DraftBoxActivity.this, ConMsgSendActivity.class);
			intent.putExtra("draftSaveTime", hashMap.get("time").toString());
			intent.putExtra("funcName", "联系老师");
		}
		startActivity(intent);
		finish();
	}

	private void showDrafts() {
		if (draftsList.size() > 0) {
			DraftsAdapter adapter = new DraftsAdapter(this, draftsList);
			lvDrafts.setAdapter(adapter);
		} else {
			Toast.makeText(this, "草稿箱空空如也耶", Toast.LENGTH_SHORT).show();
		}
	}

	private void initDraftsList() {
		draftsList = new ArrayList<HashMap<String, Object>>();
		totalList = new ArrayList<HashMap<String, Object>>();
		// Each property key is a save time and its value a JSON object; keys arrive in Properties
		// enumeration order, not sorted by time.
		Properties prop = new Properties();
		try {
			FileInputStream fis = openFileInput(getString(R.string.draft_file_name));
			prop.load(fis);
			fis.close();
			Enumeration<Object> e = prop.keys();
			int i = 1;
			while (e.hasMoreElements()) {
				String time = e.nextElement().toString();
				JSONObject jo = new JSONObject(prop.get(time).toString());
				if (jo.length() > 0) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					// The label counts only the current user's drafts: for entries own, other,
					// own, the labels become 1., 2., 2., and the two shown rows read 1. and 2.
					map.put("index", String.valueOf(i) + ".");
					map.put("time", time);
					map.put("msgType", jo.opt("msgType"));
					map.put("destUserType", jo.opt("destUserType"));
					map.put("msgIntro", jo.opt("msgContent"));
					map.put("fileType", jo.opt("fileType"));
					map.put("filePath", jo.opt("filePath"));
					map.put("imageFilePath",jo.opt("imageFilePath"));
					map.put("voiceLength", jo.opt("voiceLength"));
					// getLong throws when webId is missing, which stops the whole read and nulls
					// totalList in the catch.
					long webId = jo.getLong("webId");
					if (webId == UserSession.userAccount.getId()) {
						draftsList.add(map);
						i++;
					}
					totalList.add(map);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			totalList = null; // 草稿没有读完时不清空草稿文件
		}
	}

	private void clearFile() {
		try {
			// MODE_PRIVATE opens the file without append, so all previous draft content is
			// replaced.
			FileOutputStream fos = openFileOutput(getString(R.string.draft_file_name), Context.MODE_PRIVATE);
			byte[] bytes = "".getBytes();
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Same routing as onItemClick, but the position arrives as JSON such as {"position":1};
		// parse or lookup errors are only logged.
		String ret = String.valueOf(data);
		try {
			JSONObject jo = new JSONObject(ret);
			int position = jo.getInt("position");
			HashMap<String, Object> hashMap = draftsList.get(position);
			Intent intent = new Intent();
			if (UserSession.userAccount.getUserType() == 0) {
				intent.setClass(DraftBoxActivity.this,	TeaMsgSendActivity.class);
				String msgType = hashMap.get("msgType").toString();
				int destUserType = (Integer) hashMap.get("destUserType");
				intent.putExtra("draftSaveTime", hashMap.get("time").toString());
				intent.putExtra("funcName", getFuncName(msgType, destUserType));
				intent.putExtra("msgType", msgType);
				intent.putExtra("destUserType", destUserType);
			} else if (UserSession.userAccount.getUserType() == 2) {
				intent.setClass(DraftBoxActivity.this,ConMsgSendActivity.class);
				intent.putExtra("draftSaveTime", hashMap.get("time").toString());
				intent.putExtra("funcName", "联系老师");
			}
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the compose title from two parts: msgType cc or gg picks the action and destUserType
	 * 0 or 2 adds the audience prefix, so cc with 2 gives 给家长发留言. An unknown value leaves its part
	 * empty.
	 */
	private String getFuncName(String msgType, int destUserType) {
		String funcName = "";
		if ("cc".equals(msgType)) {
			funcName = "发留言";
		} else if ("gg".equals(msgType)) {
			funcName = "发公告";
		}
		if (destUserType == 0) {
			funcName = "给同事" + funcName;
		} else if (destUserType == 2) {
			funcName = "给家长" + funcName;
		}
		return funcName;
	}
}
