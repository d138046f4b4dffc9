/*
 * Shows the login form, prefilled from private preferences, and either asks to confirm exit when
 * started with the exit extra or checks for a new version on a background thread. Login validates
 * both fields against length ranges from resources before handing them to LoginTask with the
 * remember choice. Back relaunches LoadActivity with an exit flag instead of closing this screen.
 */
package cn.quavora.android.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cn.quavora.android.LoadActivity;
import cn.quavora.android.R;
import cn.quavora.android.extended.activity.JxtBaseActivity;
import cn.quavora.android.task.LoginTask;
import cn.quavora.android.utils.VersionUpdate;

/**
 * 登录Activity
 */
public class LoginActivity extends JxtBaseActivity implements View.OnClickListener {
	/**
	 * Name of the private preferences file; the two keys below hold the saved account and password
	 * in it.
	 */
	private final String SHARE_LOGIN_TAG = "MAP_SHARE_JXT_LOGIN_TAG"; 					// 存放登录用的帐号和密码共享文件的标记
	private String SHARE_LOGIN_USERNAME = "MAP_LOGIN_JXT_USERNAME";						// 登录用的帐号
	private String SHARE_LOGIN_PASSWORD = "MAP_LOGIN_JXT_PASSWORD";						// 登录用的密码
	private EditText et_account;
	private EditText et_password;
	private CheckBox cb_remember_account_pwd;
	private Button btn_login;
	private CheckBox cbShowPwd;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the options menu is built, since JxtBaseActivity picks the login items
		// by this reference.
		super.setCurrentActivity(this);	// 在使用基类方法前调用
		
		setContentView(R.layout.login_layout);
		et_account = (EditText) findViewById(R.id.et_account);
		et_password = (EditText) findViewById(R.id.et_password);
		cb_remember_account_pwd = (CheckBox) findViewById(R.id.cb_remember_account_pwd);
		cbShowPwd = (CheckBox) findViewById(R.id.cb_show_account_pwd);
		btn_login = (Button) findViewById(R.id.btn_login);
		
		// 初始化账号和密码到控件中
		initAccountAndPwd();
		
		cb_remember_account_pwd.setOnClickListener(this);		// 设置记住账号密码checkbox的监听
		cbShowPwd.setOnClickListener(this);
		btn_login.setOnClickListener(this);						// 设置登录按钮的监听
	
		// An exit extra of true means this screen was reached to quit: only the dialog is shown,
		// and confirming finishes this activity.
		if (getIntent().getBooleanExtra("exit", false)) {
			 new AlertDialog.Builder(this).setTitle("退出").setIcon(android.R.drawable.ic_menu_info_details).setMessage("确定要退出掌上家校通吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.finish();
					}
				}).setNegativeButton("取消", null).show();
		}else{
			// 版本更新服务
			VersionUpdate versionUpdate = new VersionUpdate(LoginActivity.this);
			// Keeps checkNewVersion off the UI thread.
			new Thread(){
				@Override
				public void run() {
					versionUpdate.checkNewVersion();
				}
			}.start();
		}
	}
	
	
	//获取保存的账号和密码
	private void initAccountAndPwd() {
		SharedPreferences share = getSharedPreferences(SHARE_LOGIN_TAG, Context.MODE_PRIVATE);
		
		if (share != null) {
			String userName = share.getString(SHARE_LOGIN_USERNAME, "");
			String password = share.getString(SHARE_LOGIN_PASSWORD, "");
			
			// Empty strings mean nothing saved; with a saved account, focus moves straight to the
			// password box.
			if (!"".equals(userName)) {
				et_account.setText(userName);
				et_password.requestFocus();		// 使密码的框获取焦点
			}
			
			// A saved password means remembering was chosen, so the checkbox is restored to
			// checked.
			if (!"".equals(password)) {
				et_password.setText(password);
				cb_remember_account_pwd.setChecked(true);
			}
			
			// Tests the field, not the preference, so focus goes to login whenever a password is
			// in the box.
			if (et_password.getText().toString().length()>0) {
				btn_login.requestFocus();		// 使登录按钮获取焦点
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == cb_remember_account_pwd) {		// 保存账号和密码checkbox的监听
			if (cb_remember_account_pwd.isChecked()) {
				Toast.makeText(this, R.string.str_login_remember_account_and_pwd_tips, Toast.LENGTH_SHORT).show();
			}
		}else if (v == btn_login) {				// 登录按钮的监听
			// 获取输入的账号和密码
			String userName = et_account.getText().toString().trim();
			String password = et_password.getText().toString().trim();
			
			// 验证是否合法
			boolean isCheck = isLoginChecked(userName, password);
			
			if (isCheck) {
				// Reached only when every check passed; the checkbox state goes along with the
				// trimmed account and password.
				new LoginTask(this, true, cb_remember_account_pwd.isChecked()).execute(new String[]{userName, password});
			}
		}else if (v == cbShowPwd) {
			if (cbShowPwd.isChecked()) {
				et_password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}else {
				// The masked case needs TYPE_CLASS_TEXT combined with the password variation.
				et_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			}
			// Puts the cursor back at the end of the password after the input type changes.
			Editable etable = et_password.getText();
	        Selection.setSelection(etable, etable.length());
		}
	}
	
	
	// 登录帐号和密码的验证
	private boolean isLoginChecked(String userName, String password) {
		// Every check runs even after one fails, so several toasts can appear and focus ends on
		// the last failing field; an empty account fails both the empty and the length check
		// whenever the minimum is above zero.
		boolean result = true;
		
		// Each array is read as {min, max}, both inclusive: with {4, 16}, a 3-character value
		// fails and a 16-character one passes.
		int[] account_length = getResources().getIntArray(R.array.str_login_account_length);		// 获取帐号定义的长度范围
		int[] password_length = getResources().getIntArray(R.array.str_login_password_length);		// 获取帐号密码定义的长度范围
		
		if ("".equals(userName)) {
			Toast.makeText(this, R.string.str_login_account_is_null, Toast.LENGTH_SHORT).show();
			et_account.requestFocus();			// 光标移到用户名的框
			result = false;
		}
		
		if (userName.length() < account_length[0] || userName.length() > account_length[1]) {
			Toast.makeText(this, R.string.str_login_account_length_not_legal, Toast.LENGTH_SHORT).show();
			et_account.requestFocus();			// 光标移到用户名的框
			result = false;
		}
		
		if ("".equals(password)) {
			Toast.makeText(this, R.string.str_login_password_is_null, Toast.LENGTH_SHORT).show();
			et_password.requestFocus();			// 光标移到密码的框
			result = false;
		}
		
		if (password.length() < password_length[0] || password.length() > password_length[1]) {
			Toast.makeText(this, R.string.str_login_password_length_not_legal, Toast.LENGTH_SHORT).show();
			et_password.requestFocus();			// 光标移到密码的框
			result = false;
		}
		
		return result;
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for Back, so the key is consumed and the default handling does not finish
		// this activity.
		boolean flag = true;
		// 按返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    
			// 启动LoadActivity，并带上一个退出标记
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, LoadActivity.class);
			intent.putExtra("exit", true);
			// CLEAR_TOP removes activities above an existing LoadActivity, so it handles the exit
			// flag at the top of the stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
