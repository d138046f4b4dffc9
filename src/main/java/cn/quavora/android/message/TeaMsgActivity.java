/*
 * Home screen of the messaging module. It lists seven fixed functions with icons and routes a tap,
 * by row position, to a send, inbox, sent or draft screen, passing a Bundle that describes the
 * choice. On creation it also starts a background service unless a service whose class is
 * NotifyService is already running. The back key is intercepted to confirm exit, and the exit runs
 * through LoadActivity with an "exit" flag.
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

public class TeaMsgActivity extends JxtBaseActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Action string used to build the Intent that starts the background service in onCreate.
	 */
	private static final  String  NOTICE_SERVICE_NAME = "notifyService";   //启动定时查询服务的Service服务名称

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		/**加载消息部落首页布局*/
		setContentView(R.layout.message_layout);
		
		/**
		 * 设置当前Activity
		 */
		super.setCurrentActivity(this);
		
        //获取控件
        ListView lv_message_funcs = (ListView)this.findViewById(R.id.lv_message_funcs);
        
        //加载消息部落功能列表数据
        SimpleAdapter adapter=new SimpleAdapter(
                			this, 
                			this.loadData(), 
                			R.layout.message_funcs_list_item_layout, 
                			new String[]{"func_ico","func_name"},//Map的key 
                			new int[]{R.id.functionItemImage,R.id.functionItemText});
        // SimpleAdapter puts each map's "func_ico" into functionItemImage and "func_name" into
        // functionItemText.
        lv_message_funcs.setAdapter(adapter);
        
        //事件绑定
        lv_message_funcs.setOnItemClickListener(this);
        
        //启动查询前台系统消息服务
		if(!this.isServiceActive(NotifyService.class.getName()))
		{
			// The Intent names an action, not a class, while isServiceActive looks for
			// NotifyService by class name. The two must refer to the same service for the check to
			// skip a redundant start.
			Intent intent =new Intent(NOTICE_SERVICE_NAME);
			this.startService(intent);
		}
	}
	
	/**
     * 消息部落功能列表数据
     * @return List<Map<String,Object>>
     */
     	private List<Map<String, Object>> loadData()
     	{
    		// The order of these entries gives the row positions that onItemClick switches on;
    		// reordering them requires changing the cases too.
    		List<Map<String, Object>> list = new  ArrayList<Map<String,Object>>();
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_jzgg, "给家长发公告"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_jzly, "给家长发留言"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_tsgg, "给同事发公告"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_tsly, "给同事发留言"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_sjx, "查看收件箱"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_yfs, "查看已发送"));
         	list.add(this.getMessageFuncInfo(R.drawable.icon_message_func_cgx, "查看草稿箱"));
         	return list;
     	}
		
		/**
		 * 获取消息模块信息(包括:图标和名称)
		 * @param icon_resid  图标资源id
		 * @param func_name   功能名称
		 * @return Map<String, Object>
		 */
		private Map<String, Object> getMessageFuncInfo(int icon_resid,String func_name )
		{
			// The keys must match the "from" array given to SimpleAdapter in onCreate.
			Map<String, Object> func = new HashMap<String, Object>();  
	        func.put("func_ico", icon_resid);
	        func.put("func_name", func_name);
	        return func;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// Positions 0–3 all open TeaMsgSendActivity and differ only in msgType ("gg" or "cc")
			// and destUserType (2 or 0). Positions 4–6 open the inbox, sent and draft screens. Any
			// other position falls to default and does nothing.
			switch(position)
			{
				case 0: //给家长发公告
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "给家长发公告");
					bundle.putString("msgType", "gg");
					bundle.putInt("destUserType", 2);
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,TeaMsgSendActivity.class,bundle);
					break;
				}
				case 1: //给家长发留言
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "给家长发留言");
					bundle.putString("msgType", "cc");
					bundle.putInt("destUserType", 2);
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,TeaMsgSendActivity.class,bundle);
					break;
				}
				case 2: //给同事发公告
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "给同事发公告");
					bundle.putString("msgType", "gg");
					bundle.putInt("destUserType", 0);
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,TeaMsgSendActivity.class,bundle);
					break;
				}
				case 3: //给同事发留言
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "给同事发留言");
					bundle.putString("msgType", "cc");
					bundle.putInt("destUserType", 0);
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,TeaMsgSendActivity.class,bundle);
					break;
				}
				case 4: //查看收件箱
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "收件箱");
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,InBoxActivity.class,bundle);
					break;
				}
				case 5: //查看已发送
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "查看已发送");
					// OutBoxActivity reads this "funcName" extra in onCreate as its title text.
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,OutBoxActivity.class,bundle);
					break;
				}
				case 6: //查看草稿箱
				{
					Bundle  bundle = new Bundle();
					bundle.putString("funcName", "查看草稿箱");
					CommonUtil.changeActivityWithoutFinish(TeaMsgActivity.this,DraftBoxActivity.class,bundle);
					break;
				}
				default:break;
			}
		}
		
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	        // Only the back key is handled here; every other key goes to the default handling
	        // below.
	        if(keyCode == KeyEvent.KEYCODE_BACK)
	        {
	        	new AlertDialog.Builder(this)
	        	               .setTitle("退出")
	        	               .setIcon(android.R.drawable.ic_menu_info_details)
	        	               .setMessage("确定要退出吗?")
	        	               .setPositiveButton("确定",new DialogInterface.OnClickListener() 
	        	               {
	        	                   public void onClick(DialogInterface dialog, int which) 
	        	                   {
	        	                	   Intent  intent = new Intent();
	        	                	   intent.setClass(TeaMsgActivity.this, LoadActivity.class);
	        	                	   intent.putExtra("exit", true);
	        	                	   // With FLAG_ACTIVITY_CLEAR_TOP, if LoadActivity is already
	        	                	   // in the task, the activities above it (this one included)
	        	                	   // are finished and LoadActivity receives the Intent
	        	                	   // carrying exit=true.
	        	                	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	                       startActivity(intent);
	        	                   }
	        	               }).setNegativeButton("取消",null)
	        	               .show();
	            // Returning true consumes the key, so the activity stays open unless the user
	            // confirms; "取消" has no listener and only closes the dialog.
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
		
		/**
		 * 判断某服务是否已启动
		 * @param serviceName  服务包路径+类名
		 * @return boolean
		 */
		private boolean isServiceActive(String serviceName)
		{
			// getRunningServices(50) returns at most 50 entries, so a matching service outside
			// those would not be found and the service would be started again.
			ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(50);
			
			if(serviceList != null && serviceList.size() > 0)
			{	
				int  len = serviceList.size();
				for(int i=0; i<len; i++)
				{
					// Compares full class names, such as the value of
					// NotifyService.class.getName() passed from onCreate.
					if(serviceList.get(i).service.getClassName().equals(serviceName))
					{
						return true;
					}
				}
			}	
			// Also reached when the list is null or empty, which leads onCreate to start the
			// service.
			return false;
		}
}
