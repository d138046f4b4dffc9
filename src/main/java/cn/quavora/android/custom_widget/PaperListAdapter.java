/*
 * Adapts a list of Paper objects for a ListView, one row per paper. Each row shows the title and,
 * when showStatus was true at construction, the name of the UserPaperState that matches the
 * paper's rstatus.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Paper;
import cn.quavora.android.entity.UserPaperState;

import java.util.List;

/**
 * 试卷列表适配器：显示试卷名称，可选显示用户的测试状态
 */
public class PaperListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Paper> paperList;
	private boolean showStatus;

	public PaperListAdapter(Context context, List<Paper> list, boolean showStatus) {
		this.mContext = context;
		this.paperList = list;
		this.showStatus = showStatus;
	}

	@Override
	public int getCount() {
		return paperList.size();
	}

	@Override
	public Object getItem(int position) {
		return paperList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View pView, ViewGroup parent) {
		if (pView == null) {
			// Inflated without a parent; a recycled pView skips this step.
			pView = LayoutInflater.from(mContext).inflate(R.layout.ese_paper_list_item, null);
		}
		Paper paper = paperList.get(position);
		((TextView) pView.findViewById(R.id.tv_title)).setText(paper.getTitle());
		// Rows are recycled, so every call must rewrite both the title and the status visibility.
		TextView tvStatus = (TextView) pView.findViewById(R.id.tv_status);
		UserPaperState state = UserPaperState.getUserPaperStateById(paper.getRstatus());
		if (showStatus && state != null) {
			tvStatus.setText(state.getName());
			tvStatus.setVisibility(View.VISIBLE);
		} else {
			// Hidden when status display is off or when rstatus matches no state. A recycled row
			// must be reset here, or it would keep an earlier paper's status.
			tvStatus.setVisibility(View.GONE);
		}
		return pView;
	}
}
