/*
 * Extends ListView with a fixed header row and a footer row that asks a listener for more items. A
 * load starts from a click on the footer, or from an upward drag of more than 50 pixels that is
 * released while the last position is visible. startLoadMore then sets the loading flag, shows the
 * progress view and calls onLoadMore. Further requests are ignored until the owner calls
 * stopLoadMore, so that call must follow each load.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.quavora.android.R;

/**
 * 可下拉刷新、上拉加载更多的列表。列表头部总有一个刷新头（位置0），尾部是“加载更多”：
 * 上拉到底或点击它时通知监听者加载，直到stopLoadMore
 */
public class RefreshAndLoadMoreListView extends ListView {
	/** 上拉超过这个距离（像素）才算上拉加载 */
	private static final int PULL_LOAD_DISTANCE = 50;

	private RALMListViewListener listener;
	private View headerContent;
	private View footerContent;
	private View footerProgress;
	private TextView footerHint;
	private boolean pullLoadEnable = false;
	private boolean loading = false;
	private float downY = -1;

	public RefreshAndLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.refresh_loadmore_listview_header, null);
		headerContent = header.findViewById(R.id.rl_headerContent);
		// Added as not selectable, so the header takes position 0 and adapter items start at
		// position 1.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.refresh_loadmore_listview_footer, null);
		footerContent = footer.findViewById(R.id.rl_footerContent);
		footerProgress = footer.findViewById(R.id.pb_footer);
		footerHint = (TextView) footer.findViewById(R.id.tv_hint);
		// Hidden until setPullLoadEnable(true) is called, matching pullLoadEnable's initial false.
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		// Only the header's content is hidden; the header row itself stays in the list.
		headerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRALMListViewListener(RALMListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 加载更多结束，恢复“加载更多”提示
	 */
	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText("查看更多");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Example: a touch that goes down at y 800 and up at y 700 gives 100 > 50. getCount
			// includes the header and footer, so the last position is the footer. An ACTION_UP
			// without a DOWN leaves downY at -1, so the difference is negative and no load starts.
			if (downY - ev.getRawY() > PULL_LOAD_DISTANCE && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			downY = -1;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		if (pullLoadEnable && !loading && listener != null) {
			loading = true;
			footerProgress.setVisibility(View.VISIBLE);
			footerHint.setText("加载中……");
			listener.onLoadMore();
		}
	}

	/**
	 * 刷新与加载更多的监听者
	 */
	public interface RALMListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
