/*
 * Shows the first-level knowledge points as an icon list and opens the child-point screen for a
 * tapped row. onCreate starts a background POST, and its JSON reply becomes maps with kid, pid,
 * kname and ico keys in rootKpointList. A final "my collections" row is appended, whose count adds
 * local picture questions to the server's collectionQuestNum. The SimpleAdapter binds only ico and
 * kname, while onItemClick reads kid and kname by row position from the same list, so list order
 * and adapter order must match.
 */
package cn.quavora.android.ese.question;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.quavora.android.R;
import cn.quavora.android.db.ImageQuestDb;
import cn.quavora.android.extended.activity.BaseListActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 现有系统中官方试题一级目录知识点中的数据
 */
public class OfficalQuestRootKpointActivity extends BaseListActivity implements OnItemClickListener{

	/**
	 * Backs both the adapter and onItemClick; rows are appended once for each successful load.
	 */
	private List<Map<String, Object>> rootKpointList = new ArrayList<Map<String, Object>>(
			10);
	private ProgressDialog p_dialog;
	private Button btnBack;
	private ListView lv_root_kpoints;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setter.removeTitle();
		setContentView(R.layout.ese_offical_quest_root_kpoint_layout);
		lv_root_kpoints = this.getListView();
		btnBack = (Button)findViewById(R.id.btn_back);
		
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				OfficalQuestRootKpointActivity.this.finish();
			}
		});
		GetRootKpointTask getRootKpointTask = new GetRootKpointTask();
		getRootKpointTask.execute(getString(R.string.url_quest_root_kpoint));
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
		// kid is a String for server rows and the Integer -1 for the collection row; going through
		// String.valueOf lets both parse to int.
		int kid=Integer.parseInt(String.valueOf(rootKpointList.get(position).get("kid")));
		String kname=rootKpointList.get(position).get("kname").toString();
		
		Intent intent = new Intent(OfficalQuestRootKpointActivity.this,
					OfficalQuestChildKpointActivity.class);
			intent.putExtra("kid", kid);
			intent.putExtra("kname", kname);
			intent.putExtra("kid", Integer.parseInt(String.valueOf(rootKpointList.get(position).get("kid"))));
			intent.putExtra("kname", rootKpointList.get(position).get("kname").toString());
			OfficalQuestRootKpointActivity.this.startActivity(intent);
	}

	private class GetRootKpointTask extends AsyncTask<String, Integer, String> {
		/**
		 * Six subject icons followed by the collection icon, which the last row always takes.
		 */
		private final int[] SUBJECT_ICON_RES_ID = {R.drawable.ese_icon_root_kpoint_english,
				R.drawable.ese_icon_root_kpoint_primary_math,
				R.drawable.ese_icon_root_kpoint_junior_math,
				R.drawable.ese_icon_root_kpoint_physical,
				R.drawable.ese_icon_root_kpoint_chinese,
				R.drawable.ese_icon_root_kpoint_chemistry,
				R.drawable.ese_icon_root_kpoint_mycollections};

		@Override
		protected void onPreExecute() {
			// The dialog opens here on the UI thread and is dismissed first thing in
			// onPostExecute, so it closes whether or not parsing succeeds.
			p_dialog = ProgressDialog.show(OfficalQuestRootKpointActivity.this,
					"请等待", "数据加载中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = ServerUtil.getResponseFromServerByPost(params[0],
					1);
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			p_dialog.dismiss();
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getString("_rc").equals("success")) {
					// A reply without success leaves the list empty and shows no message.
					JSONArray ja = jo.getJSONArray("rootKpoints");
					for (int i = 0; i < ja.length(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("kid", ja.getJSONObject(i).getString("id"));
						map.put("pid", ja.getJSONObject(i).getString("pId"));
						map.put("kname", ja.getJSONObject(i).getString("name"));
						// The i-th server row takes the i-th subject icon, so icon order must
						// follow server order; past the sixth the subject icons repeat, the last
						// icon being the collection's.
						map.put("ico", SUBJECT_ICON_RES_ID[i % (SUBJECT_ICON_RES_ID.length - 1)]);
						rootKpointList.add(map);
					}
					//加入本地图片试题收藏点击按钮
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("kid", -1);
					map.put("pid", 0);
					ImageQuestDb db=new ImageQuestDb(OfficalQuestRootKpointActivity.this);
					int localQuestNum=db.getTotalImageQuestNum();
					int netQuestNum=jo.getInt("collectionQuestNum");
					// Example: 3 local picture questions and a server count of 5 give the label
					// 我的收藏(8).
					map.put("kname", "我的收藏("+(localQuestNum+netQuestNum)+")");
					map.put("ico", SUBJECT_ICON_RES_ID[SUBJECT_ICON_RES_ID.length-1]);
					rootKpointList.add(map);
					SimpleAdapter adapter = new SimpleAdapter(
							OfficalQuestRootKpointActivity.this,
							rootKpointList,
							R.layout.ese_offical_quest_root_kpoint_item_layout,
							new String[] { "ico", "kname" }, new int[] {
									R.id.iv_root_kpoint_icon,
									R.id.tv_root_kpoint_name });
					lv_root_kpoints.setAdapter(adapter);
					// The click listener is set only after the list is filled, so a tap never
					// indexes an empty list.
					lv_root_kpoints.setOnItemClickListener(OfficalQuestRootKpointActivity.this);
					//设置默认选中数据
					lv_root_kpoints.setItemChecked(0, true);
				}
			} catch (JSONException e) {
				// Catches a malformed reply and missing keys alike, showing one generic toast.
				CommonUtil
						.displayToastShort(
								OfficalQuestRootKpointActivity.this,
								getString(R.string.http_response_data_exception));
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
}
