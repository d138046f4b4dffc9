/*
 * Shows the messaging menu as a four-row list and sends each tapped row to the compose, inbox,
 * sent or drafts screen, with a Bundle holding the title and, for the first row only, a message
 * type and destination user type. On creation it also starts the notification service through an
 * action-string Intent, but only when ActivityManager lists no running service whose class name
 * matches NotifyService. The Back key is intercepted to ask for confirmation, and confirming
 * returns to LoadActivity with an exit extra instead of just finishing this screen.
 */
package cn.quavora.android.message;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.service.NotifyService;
import cn.quavora.android.utils.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConMsgActivity extends JxtBaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Intent action used to start the notification service; the Intent names no class, so this
	 * string must match the action the service is registered for.
	 */
	private static final String NOTICE_SERVICE_NAME = "notifyService";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.con_message_layout);
		super.setCurrentActivity(this);
		
		ListView lv_message_funcs = (ListView)findViewById(R.id.lv_message_funcs);
		// The from keys func_ico and func_name must match the map keys set in getMessageFuncInfo;
		// the icon value is an Integer resource id, which SimpleAdapter binds to the ImageView as
		// an image resource.
		SimpleAdapter adapter = new SimpleAdapter(this,loadData(),R.layout.message_funcs_list_item_layout,
				new String[]{"func_ico","func_name"},new int[]{R.id.functionItemImage,R.id.functionItemText});
		lv_message_funcs.setAdapter(adapter);
		lv_message_funcs.setOnItemClickListener(this);
		
		//启动通知service
		if(!isServiceActive(NotifyService.class.getName())){
			Intent intent = new Intent(NOTICE_SERVICE_NAME);
			startService(intent);
		}
	}
	
	/**
	 * Rows are added in a fixed order that onItemClick relies on: position 0 is contact teacher, 1
	 * inbox, 2 sent, 3 drafts, so adding or reordering rows needs the switch there changed too.
	 */
	private List<Map<String,Object>> loadData(){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		list.add(getMessageFuncInfo(R.drawable.icon_message_func_tsly,"联系老师"));
		list.add(getMessageFuncInfo(R.drawable.icon_message_func_sjx,"查看收件箱"));
		list.add(getMessageFuncInfo(R.drawable.icon_message_func_yfs,"查看已发送"));
		list.add(getMessageFuncInfo(R.drawable.icon_message_func_cgx,"查看草稿箱"));
		return list;
	}
	
	private Map<String,Object> getMessageFuncInfo(int icon_resid,String func_name){
		Map<String,Object> func = new HashMap<String,Object>();
		func.put("func_ico", icon_resid);
		func.put("func_name", func_name);
		return func;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position is the row index from loadData; a position outside 0..3 matches no case and
		// does nothing.
		Bundle bundle = null;
		switch(position){
			case 0:
				bundle = new Bundle();
				bundle.putString("funcName", "联系老师");
				bundle.putString("msgType", "cc");
				bundle.putInt("destUserType", 0);
				CommonUtil.changeActivityWithoutFinish(this, ConMsgSendActivity.class, bundle);
				break;
			case 1:
				bundle = new Bundle();
				bundle.putString("funcName", "收件箱");
				CommonUtil.changeActivityWithoutFinish(this, InBoxActivity.class, bundle);
				break;
			case 2:
				bundle = new Bundle();
				bundle.putString("funcName", "查看已发送");
				CommonUtil.changeActivityWithoutFinish(this, OutBoxActivity.class, bundle);
				break;
			case 3:
				bundle = new Bundle();
				bundle.putString("funcName", "查看草稿箱");
				CommonUtil.changeActivityWithoutFinish(this, DraftBoxActivity.class, bundle);
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed by returning true, so the activity is not finished directly and the
		// dialog decides; the cancel button has a null listener, so it only dismisses and leaves
		// this screen open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle("退出")
					.setIcon(android.R.drawable.ic_menu_info_details).setMessage(
							"确定要退出吗?").setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									intent.setClass(ConMsgActivity.this,LoadActivity.class);
									intent.putExtra("exit", true);
									// CLEAR_TOP removes the activities above an existing
									// LoadActivity in the task, and the exit extra is passed for
									// LoadActivity to read.
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
								}
							}).setNegativeButton("取消", null).show();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Checks at most 50 running services and returns true on the first exact class-name match; a
	 * null or empty result gives false. For example, if NotifyService is the fourth entry, the
	 * loop stops at i = 3 and returns true.
	 */
	private boolean isServiceActive(String className){  
        boolean mIsServiceRunning = false;  
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);  
        ArrayList<ActivityManager.RunningServiceInfo> services = 
                (ArrayList<ActivityManager.RunningServiceInfo>) manager.getRunningServices(50);  
        if(services == null || services.size()<=0) return false;  
        int len = services.size();  
        for(int i=0;i<len;i++){  
            if(services.get(i).service.getClassName().equals(className)){  
                mIsServiceRunning = true;  
                break;  
            }  
        }  
        return mIsServiceRunning;  
    } 
}
