/*
 * Shows the knowledge points under one root point as a collapsible list, and opens a question
 * screen when a leaf row is tapped. On create, a background task posts the root id to the server.
 * It then builds a tree from the flat JSON list by matching each item's pId to a parent id, and
 * fills kpointTree, the flat list of visible rows that the adapter draws. Tapping a branch inserts
 * or removes its descendants in that list. When started without a "kid" extra, a camera icon leads
 * through capture or album pick, then preview, then the collections screen, chained by request
 * codes 0 to 3.
 */
package cn.quavora.android.ese.question;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.KpointTreeViewAdapter;
import cn.quavora.android.db.ImageQuestDb;
import cn.quavora.android.entity.ImageQuest;
import cn.quavora.android.entity.KpointTreeNode;
import cn.quavora.android.extended.activity.BaseListActivity;
import cn.quavora.android.login.LoginActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.FileUtil;
import cn.quavora.android.utils.ServerUtil;
import cn.quavora.android.utils.UserSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *	官方试题的下一级知识点列表视图
 *
 */
public class OfficalQuestChildKpointActivity extends BaseListActivity implements AdapterView.OnItemClickListener, Observer, View.OnClickListener{

	private	TextView					tv_root_kpoint_name;
	private	Button						btnBack;
	private	ListView					lv_child_kpoint;
	private	KpointTreeViewAdapter		adapter;
	/**
	 * Visible rows in display order, shared with the adapter; each node's level decides which
	 * following rows count as its descendants when it collapses.
	 */
	private	List<KpointTreeNode>		kpointTree;
	/**
	 * Stays -1 when the "kid" extra is absent; that value shows the camera icon and switches item
	 * types and folder names to their collection-folder handling.
	 */
	private	int							rootKpointId;
	private	String						rootKpointName;
	private	ProgressDialog				p_dialog;
	private	ImageView					tv_camera_collection;
	private	PopupWindow					popWin;
	private	TextView					tv_take_photo;
	private	TextView					tv_get_album;
	/**
	 * Path of the picture now being handled, if any; a cancel deletes the file at this path. Being
	 * static, it is shared by every instance of this screen.
	 */
	private	static	String				imgFilePath;
	/**
	 * 0 before any pick, 1 for the camera, 2 for the album; after a cancel from preview or
	 * collections it decides which source is reopened.
	 */
	private	int							imgGetType;
	
	public OfficalQuestChildKpointActivity() {
		super();
		kpointTree	=	new ArrayList<KpointTreeNode>();
		imgGetType	=	0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setter.removeTitle();
		setContentView(R.layout.ese_offical_quest_child_kpoint_layout);
		
		Intent  intent	=	getIntent();
		rootKpointId	=	intent.getIntExtra("kid", -1);
		rootKpointName	=	intent.getStringExtra("kname");
		tv_root_kpoint_name	=	(TextView)findViewById(R.id.tv_root_kpoint_name);
		// Strips counts in parentheses from the title, e.g. "Algebra(12)" becomes "Algebra".
		tv_root_kpoint_name.setText(rootKpointName.replaceAll("\\(\\d+\\)", ""));
		lv_child_kpoint		=	this.getListView();
		btnBack				=	(Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_camera_collection	=	(ImageView)findViewById(R.id.tv_camera_collection);
		if (rootKpointId==-1) {
			tv_camera_collection.setVisibility(View.VISIBLE);			
			tv_camera_collection.setOnClickListener(this);
		}
		GetChildKpointTask	task	=	new GetChildKpointTask();
		task.execute(getString(R.string.url_quest_child_kpoint));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Branch rows toggle in place and return; only leaf rows open a question screen.
		if (!kpointTree.get(position).isLeaf()) {
			if (kpointTree.get(position).isExpanded()) {
				kpointTree.get(position).setExpanded(false);
				KpointTreeNode tempTreeNode =	kpointTree.get(position);
				List<KpointTreeNode>	temp	=	new LinkedList<KpointTreeNode>();
				// Collapsing removes the run of following rows that are deeper than the clicked
				// node. Example: clicked row at level 0, next rows at levels 1, 2, 0; the two
				// deeper rows go and the scan stops at the level-0 row.
				for (int i=position+1;i<kpointTree.size();i++) {
					if (tempTreeNode.getLevel()<kpointTree.get(i).getLevel())
						temp.add(kpointTree.get(i));
					else
						break;
				}
				kpointTree.removeAll(temp);
			} else {
				KpointTreeNode tempNode	=	kpointTree.get(position);
				tempNode.setExpanded(true);
				int	level	=	tempNode.getLevel();
				int	level2	=	level+1;
				// Each child is inserted at position+1, so the children end up shown in the
				// reverse order of getChildKpointNodes.
				for (KpointTreeNode tmpNode : tempNode.getChildKpointNodes()) {
					tmpNode.setLevel(level2);
					tmpNode.setExpanded(false);
					kpointTree.add(position+1, tmpNode);
				}
				List<KpointTreeNode>	temp	=	new LinkedList<KpointTreeNode>();
				// After expanding, deeper rows that are not direct children of the clicked node
				// are removed, and its same-level siblings are marked collapsed. This leaves at
				// most one branch open at that level.
				for (KpointTreeNode tmpNode : kpointTree) {
					if (tmpNode.getLevel()>level&&!tempNode.getChildKpointNodes().contains(tmpNode)) {
						temp.add(tmpNode);
					} else if (tmpNode.getLevel()==tempNode.getLevel()&&tmpNode!=tempNode) {
						tmpNode.setExpanded(false);
					}
				}
				kpointTree.removeAll(temp);
			}
			adapter.notifyDataSetChanged();
			return;
		}
		
		KpointTreeNode	kpointNode	=	kpointTree.get(position);
		Intent  intent	=	null;
		// Point type 3 is given to type-5 items in root mode (see generateKpointTree) and opens
		// the image-question screen; any other type opens the official question screen.
		if (kpointNode.getPointType()==3) {
			intent	=	new Intent(this, ImageQuestActivity.class);
		} else {
			intent	=	new Intent(this, OficalQuestActivity.class);
		}
		// Converts getKid's value through its decimal text into an int extra.
		intent.putExtra("kid", Integer.parseInt(String.valueOf(kpointNode.getKid())));
		intent.putExtra("kname", kpointNode.getName());
		intent.putExtra("type", kpointNode.getPointType());
		startActivity(intent);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The adapter reports a row position, and the tap is replayed through onItemClick so both
		// paths toggle rows the same way.
		int	position	=	Integer.parseInt(String.valueOf(data));
		onItemClick(lv_child_kpoint, adapter.getView(position, null, null), position, adapter.getItemId(position));
	}
	
	private class GetChildKpointTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			// Blocks the screen until onPostExecute dismisses the dialog.
			p_dialog	=	ProgressDialog.show(OfficalQuestChildKpointActivity.this, "请等待", "数据加载中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair>	nvps	=	new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("kid", String.valueOf(rootKpointId)));
			return	ServerUtil.getResponseFromServerByPost(params[0], 1, nvps);
		}

		@Override
		protected void onPostExecute(String result) {
			p_dialog.dismiss();
			try {
				JSONObject	jo	=	new JSONObject(result);
				// Any _rc other than "success" leaves the list empty without a message; JSON
				// errors are only logged.
				if (jo.getString("_rc").equals("success")) {	
					List<JSONObject>	jos	=	getSerializableLinkedList(jo.getJSONArray("allChildKpoints"));	
					if (jos.size()>0) {
						generateKpointTree(jos, kpointTree, new KpointTreeNode(rootKpointId, rootKpointName), true);
						adapter	=	new KpointTreeViewAdapter(
								OfficalQuestChildKpointActivity.this, R.layout.ese_offical_quest_child_kpoint_item_layout, kpointTree);
						lv_child_kpoint.setAdapter(adapter);
						lv_child_kpoint.setOnItemClickListener(OfficalQuestChildKpointActivity.this);
					} else {
						CommonUtil.displayToastShort(OfficalQuestChildKpointActivity.this, getString(R.string.str_no_quest));
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
		
		/**
		 * Moves each item whose pId equals the parent's id out of kpointList, then recurses on it,
		 * so every item is placed at most once. Example: root 7 with items {10, pId 7}, {11, pId
		 * 10}, {12, pId 99}: 10 joins kpointTree, 11 becomes a child of 10, and 12 is never
		 * placed.
		 */
		private	List<JSONObject>  generateKpointTree(
				List<JSONObject> kpointList, List<KpointTreeNode> rootKpointNodes, KpointTreeNode parentKpointNode, boolean isFirstlevel) {
			
			List<JSONObject>	containedKpointList	=	new LinkedList<JSONObject>();
			try {
				for(JSONObject kpointJSONObject:kpointList) {
					if(kpointJSONObject.getInt("pId")==parentKpointNode.getKid())
						containedKpointList.add(kpointJSONObject);
				}
				if(containedKpointList.size()>0) {
					// Removing the matches before recursing shrinks the pool the deeper calls
					// scan.
					kpointList.removeAll(containedKpointList);
					for(JSONObject containedKpoint:containedKpointList) {
						KpointTreeNode	kpointNode;
						if (rootKpointId==-1) {
							// In root mode a JSON type of 5 maps to point type 3 and every other
							// type to 2.
							int ptype	=	containedKpoint.getInt("type")==5?3:2;
							kpointNode	=	new KpointTreeNode(containedKpoint.getInt("id"), containedKpoint.getString("name"), ptype);
						} else {
							kpointNode	=	new KpointTreeNode(containedKpoint.getInt("id"), containedKpoint.getString("name"));
						}
						// First-level nodes go straight into the visible list; deeper ones are
						// kept as children and only appear when their parent is expanded.
						if(!isFirstlevel)
							parentKpointNode.addChildKpointTreeNode(kpointNode);
						else
							OfficalQuestChildKpointActivity.this.kpointTree.add(kpointNode);
						generateKpointTree(kpointList,rootKpointNodes,kpointNode,false);
					}
					return kpointList;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return kpointList;
		}
		
		/**
		 * Copies the array into a LinkedList that generateKpointTree can remove from. A
		 * JSONException stops the copy, so the items after it are dropped.
		 */
		private	List<JSONObject>	getSerializableLinkedList(JSONArray	childKpointArray) {
			List<JSONObject>	kpointList	=	new LinkedList<JSONObject>();
			int kpointsNum	=	childKpointArray.length();
			JSONObject childKpoint;
			for(int i=0;i<kpointsNum;i++) {
				try {
					if (rootKpointId==-1) {
						childKpoint	=	childKpointArray.getJSONObject(i);
						if (childKpoint.getInt("type")==5) {
							// show the local image question count of this collect folder in its name
							String childKpointName	=	childKpoint.getString("name");
							int		collectFolderId	=	childKpoint.getInt("id");
							int num	=	(new ImageQuestDb(OfficalQuestChildKpointActivity.this)).getImageQuestNumByCollectFolderId(String.valueOf(collectFolderId));
							// Example: "Mistakes(3)" with 5 local image questions becomes
							// "Mistakes(5)"; a name without a count in parentheses is left as it
							// is.
							childKpointName	=	childKpointName.replaceAll("\\(\\d+\\)", "("+num+")");
							childKpoint.put("name", childKpointName);
						}
					}
					kpointList.add(childKpointArray.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
					break;
				}
			}
			return	kpointList;
		}
		
	}

	@Override
	public void onClick(View v) {
		// Runs the login check first; if the session is lost, this screen finishes while the rest
		// of this method still runs.
		judgeToLogin();
		if (v==tv_camera_collection) {
			// The popup is built once on the first tap and reused; later taps only show it again
			// if it is hidden.
			if (popWin==null) {
				LinearLayout	ll		=	new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);
				tv_take_photo	=	new TextView(this);
				tv_take_photo.setBackgroundDrawable(getResources().getDrawable(R.color.ese_offical_quest_collections_camera_bg));
				tv_take_photo.setTextColor(getResources().getColor(R.color.ese_offical_quest_collections_camera_title));
				tv_take_photo.setPadding(5, 10, 5, 10);
				tv_take_photo.setTextSize(18.0f);
				tv_take_photo.setText("拍照");
				tv_get_album	=	new TextView(this);
				tv_get_album.setBackgroundDrawable(getResources().getDrawable(R.color.ese_offical_quest_collections_camera_bg));
				tv_get_album.setTextColor(getResources().getColor(R.color.ese_offical_quest_collections_camera_title));
				tv_get_album.setPadding(5, 10, 5, 10);
				tv_get_album.setTextSize(18.0f);
				tv_get_album.setText("从相册中选择");
				LinearLayout.LayoutParams	p1	=	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.addView(tv_take_photo, p1);
				LinearLayout.LayoutParams	p2	=	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p2.setMargins(0, 2, 0, 0);
				ll.addView(tv_get_album, p2);
				// Both popup rows route back into this method and are told apart by identity.
				tv_take_photo.setOnClickListener(this);
				tv_get_album.setOnClickListener(this);
				popWin	=	new PopupWindow(ll,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				popWin.setBackgroundDrawable(getResources().getDrawable(R.color.white));
				popWin.setFocusable(true);
				popWin.showAsDropDown(v);
			} else if (!popWin.isShowing()) {
				popWin.showAsDropDown(v);
			}
		} else if (v==tv_take_photo) {
			takePhoto();
		} else if (v==tv_get_album) {
			selImageFromAlbum();
		}
		
	}
	
	private void takePhoto() {
		// A null path means the login was lost and this screen is already finishing.
		String filepath	=	getImgQuestFilePath();
		if (filepath == null) {
			return;
		}
		imgFilePath	=	filepath;
		Uri takedPhotoUri	=	Uri.fromFile(new File(filepath));
		Intent intent	=	new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to the reserved file, and request code 0 marks this
		// source in onActivityResult.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, takedPhotoUri);
		startActivityForResult(intent, 0);
	}
	private void selImageFromAlbum() {
		Intent getImage = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		this.startActivityForResult(getImage, 1);
	}
	/**
	 * Builds BASE_PATH + userId + "/" + current millis + ".jpg", e.g. user 42 gives BASE_PATH +
	 * "42/<millis>.jpg", and creates the user's folder if needed.
	 */
	private String	getImgQuestFilePath() {
		judgeToLogin();
		// finish() does not stop the caller, so this check stops callers from using a session that
		// has just been cleared.
		if (isFinishing()) { // 登录信息丢失，已转去登录
			return null;
		}
		String	imgQuestDir	=	ImageQuest.BASE_PATH+UserSession.userAccount.getId()+"/";
		File imgQuestDirFile	=	new File(imgQuestDir);
		if (!imgQuestDirFile.exists()) {
			imgQuestDirFile.mkdirs();
		}
		String	imgQuestFilePath	=	imgQuestDir+System.currentTimeMillis()+".jpg";
		return imgQuestFilePath;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning screen closes the source popup.
		if (popWin!=null&&popWin.isShowing()) {
			popWin.dismiss();
		}
		if (resultCode == RESULT_OK) {
			if (requestCode==0) {
				// The camera has already written imgFilePath, so it goes straight to the
				// collections screen.
				imgGetType	=	1;
				toCollections();
			}
			else if (requestCode==1) {
				imgGetType	=	2;
				// Only reserves a path for the album pick; the file is written after the preview
				// returns OK.
				imgFilePath	=	getImgQuestFilePath();
				if (imgFilePath != null) {
					toPreview(data);
				}
			}
			else if (requestCode==2) {
				if (imgGetType	==	2) {
					try {
						imgFilePath	=	getImgQuestFilePath();
						if (imgFilePath == null) {
							return;
						}
						// The preview's result must carry the picked image's Uri, which is copied
						// into a newly reserved file.
						InputStream	is	=	getContentResolver().openInputStream(data.getData());
						FileUtil.writeInputStreamToFile(is, new File(imgFilePath));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				toCollections();
			}
		} else if (resultCode	==	RESULT_CANCELED) {
			if (requestCode	==	0||requestCode	==	1||requestCode	==	2||requestCode	==	3) {
				// The existence check matters for album picks, where a path may be reserved before
				// any file is written.
				if (imgFilePath!=null&&new File(imgFilePath).exists()) {
					new File(imgFilePath).delete();
				}
				// A cancel from the preview or the collections screen reopens the source the user
				// last chose.
				if (requestCode	==	2||requestCode	==	3) {
					if (imgGetType	==	1) {
						takePhoto();
					} else if (imgGetType	==	2) {
						selImageFromAlbum();
					}
				}
			}
		} else if (resultCode==1) {
			// A result code of 1 from a child screen reloads the tree. A new list is needed
			// because generateKpointTree appends to kpointTree. A picture saved to the
			// collections is no longer a pending file that a cancel deletes.
			imgFilePath	=	null;
			kpointTree	=	new ArrayList<KpointTreeNode>();
			GetChildKpointTask	task	=	new GetChildKpointTask();
			task.execute(getString(R.string.url_quest_child_kpoint));
		}
	}
	private void toPreview(Intent data) {
		Intent intent	=	new Intent();
		intent.setClass(this, ImageQuestPreviewActivity.class);
		// Passes the picker's whole result Intent on to the preview.
		intent.putExtra("selectedPhoto", data);
		startActivityForResult(intent, 2);
	}
	private void toCollections() {
		Intent intent	=	new Intent(this, OfficalQuestCollectionsActivity.class);
		intent.putExtra("qid", -1);
		if (imgFilePath!=null) {
			// Sends the path relative to BASE_PATH, e.g. BASE_PATH + "42/a.jpg" becomes
			// "42/a.jpg".
			intent.putExtra("picPath", imgFilePath.replace(ImageQuest.BASE_PATH, ""));
		}
		startActivityForResult(intent, 3);
	}
	private	void judgeToLogin() {
		// A missing session or a non-positive user id counts as lost login.
		if (UserSession.userAccount==null||UserSession.userAccount.getId()<=0) {
			Toast.makeText(this, "登陆信息丢失，请重新登陆", Toast.LENGTH_SHORT).show();
			Intent intent	=	new Intent(this, LoginActivity.class);
			// CLEAR_TOP clears the activities above an existing login screen in the back stack
			// before showing it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

}
