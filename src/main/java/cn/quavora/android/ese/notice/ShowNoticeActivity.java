/*
 * Shows one stored notice, looked up by the nid and webId extras of the launching intent. It marks
 * the notice with status 1 in the local database and cancels the status-bar notification whose id
 * equals nid. The "from" extra decides which buttons appear: close (plus start-app when the app is
 * not running) for 1, back for 2.
 */
package cn.quavora.android.ese.notice;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.db.NoticeHistoryDB;
import cn.quavora.android.entity.Notice;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.DateUtil;

/**
 * 推送消息详情
 */
public class ShowNoticeActivity extends BaseActivity implements View.OnClickListener {

	private int nid; // 推送消息主键id
	private int webId; // 帐号id
	private int from;
	private boolean isAppRunning;

	private TextView tvNoticeDescribe;
	private TextView tvNoticeContent;
	private Button btnStartApp;
	private Button btnClose;
	private Button btnBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		nid = bundle.getInt("nid", 0);
		webId = bundle.getInt("webId", 0);
		// Without a "from" extra this is 0, and no button is made visible.
		from = bundle.getInt("from");
		// Defaults to true, which hides the start-app button.
		isAppRunning = bundle.getBoolean("isAppRunning", true);

		setContentView(R.layout.ese_notice);

		tvNoticeDescribe = (TextView) findViewById(R.id.tv_notice_describe);
		tvNoticeContent = (TextView) findViewById(R.id.tv_notice_content);
		btnStartApp = (Button) findViewById(R.id.btn_start_app);
		btnClose = (Button) findViewById(R.id.btn_close);
		btnBack = (Button) findViewById(R.id.btn_back);

		// 点击链接, 将由浏览器接管该事件
		tvNoticeContent.setMovementMethod(LinkMovementMethod.getInstance());

		btnStartApp.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		btnBack.setOnClickListener(this);

		// The buttons start hidden in the layout unless set visible here.
		if (from == 1) {
			if (!isAppRunning) {
				btnStartApp.setVisibility(View.VISIBLE);
			}
			btnClose.setVisibility(View.VISIBLE);
		} else if (from == 2) {
			btnBack.setVisibility(View.VISIBLE);

		}

		NoticeHistoryDB db = new NoticeHistoryDB(this);
		Notice notice = db.selectByPrimaryKey(nid, webId);
		// Runs right after the lookup, so opening the detail view is what writes status 1.
		db.updateNoticeStatus(nid, webId, 1);
		db.close();

		// 推送消息描述信息
		String describe = "<font color='gray'>类型：</font>" + notice.getTitle() + "&nbsp;&nbsp;&nbsp;&nbsp;" + "<font color='gray'>发送时间：</font>"
				+ DateUtil.format(notice.getCreateDate(), "yyyy-MM-dd");
		tvNoticeDescribe.setText(Html.fromHtml(describe));

		// 推送消息内容
		String content = notice.getContent();
		// Set as a plain string, so links are only clickable if the TextView turns them into spans
		// itself.
		tvNoticeContent.setText(content);

		// 清除当前点击的通知栏记录
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses nid as the notification id, so only the notification shown for this notice is
		// cleared.
		notificationManager.cancel(nid);
	}

	@Override
	public void onClick(View v) {
		// The start-app button has no action yet; pressing it leaves the screen open.
		if (v == btnStartApp) {
			// 启动应用按钮暂无操作
		} else if (v == btnClose) {
			finish();
		} else if (v == btnBack) {
			finish();
		}
	}

}
