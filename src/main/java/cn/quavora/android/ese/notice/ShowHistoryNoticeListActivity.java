/*
 * Shows the signed-in account's notice history from the local database in pages of six. onCreate
 * reads the total count and the first page. Each load-more pull moves the offset forward by one
 * page and appends that page, or shows a toast once the offset reaches the total.
 */
package cn.quavora.android.ese.notice;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.quavora.android.R;
import cn.quavora.android.custom_widget.NoticeListAdapter;
import cn.quavora.android.custom_widget.RefreshAndLoadMoreListView;
import cn.quavora.android.db.NoticeHistoryDB;
import cn.quavora.android.entity.Notice;
import cn.quavora.android.extended.activity.BaseActivity;
import cn.quavora.android.utils.CommonUtil;
import cn.quavora.android.utils.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 展示历史推送消息列表
 */
public class ShowHistoryNoticeListActivity extends BaseActivity implements View.OnClickListener,
		RefreshAndLoadMoreListView.RALMListViewListener {

	private Button btnBack;
	private RefreshAndLoadMoreListView lvNotice;
	private NoticeListAdapter adapter;
	private boolean loadMoreFlag;
	private int offset = 0;
	/**
	 * Page size, passed to selectNoticeList as the row limit.
	 */
	private int increment = 6;
	private int total = 0;
	private int webId;
	private List<Notice> noticeList = new ArrayList<Notice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ese_notice_list);

		btnBack = (Button) findViewById(R.id.btn_back);
		lvNotice = (RefreshAndLoadMoreListView) findViewById(R.id.lv_notice);

		btnBack.setOnClickListener(this);

		lvNotice.setPullLoadEnable(true);
		lvNotice.setPullRefreshEnable(false);
		lvNotice.setRALMListViewListener(this);

		// Account 0 is used when no user is signed in.
		webId = UserSession.userAccount == null ? 0 : Integer.parseInt(String.valueOf(UserSession.userAccount.getId()));
		NoticeHistoryDB db = new NoticeHistoryDB(this);
		total = db.getTotalNum(webId);
		noticeList.addAll(db.selectNoticeList(webId, -1, increment, offset));
		db.close();
		// The adapter exists only if the first page had rows. With a total of 0, onLoadMore never
		// reaches notifyDataSetChanged, because an offset of 6 is not below 0.
		if (noticeList.size() > 0) {
			adapter = new NoticeListAdapter(this, noticeList);
			lvNotice.setAdapter(adapter);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Example with total 14: pulls request offsets 6 and 12, and the next pull makes offset
		// 18, which is not below 14, so the toast shows. The offset keeps growing on each later
		// pull.
		if (!loadMoreFlag) {
			offset += increment;
			if (offset < total) {
				// The flag is raised and lowered within this one synchronous call.
				loadMoreFlag = true;
				NoticeHistoryDB db = new NoticeHistoryDB(this);
				noticeList.addAll(db.selectNoticeList(webId, -1, increment, offset));
				db.close();
				adapter.notifyDataSetChanged();
				lvNotice.stopLoadMore();
				loadMoreFlag = false;
			} else {
				CommonUtil.displayToastShort(this, this.getResources().getString(R.string.http_load_completed));
				lvNotice.stopLoadMore();
			}
		}
	}
}
