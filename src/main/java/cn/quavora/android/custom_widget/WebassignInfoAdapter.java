/*
 * Binds per-student homework results, each held as a map, into rows showing name, completion
 * status, feedback time and time spent. The integer status code picks the status text and decides
 * whether a feedback date is shown. The time value is rendered in minutes, or as a placeholder
 * when it is zero or negative.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.List;
import java.util.Map;

/**
 * 作业情况适配器
 */
public class WebassignInfoAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Each map needs "name", an Integer "icComplete" and an Integer "time", plus "feedbackDate"
	 * when the status is 1 or 2. A missing value throws when it is unboxed or has toString called
	 * on it.
	 */
	private List<Map<String, Object>> itemList;

	public WebassignInfoAdapter(Context context,
			List<Map<String, Object>> itemList) {
		this.mContext = context;
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so the row is not attached here; the ListView attaches
			// it.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.webassign_info_item, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvFinishStatus = (TextView) convertView
					.findViewById(R.id.tv_finish_status);
			holder.tvFeedbackTime = (TextView) convertView
					.findViewById(R.id.tv_feedback_time);
			holder.tvCostTime = (TextView) convertView
					.findViewById(R.id.tv_cost_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = itemList.get(position);
		holder.tvName.setText(map.get("name").toString());

		int status = (Integer) map.get("icComplete");
		// A status other than -1, 1 or 2 matches no case, so these two views keep the text of
		// whatever row last used this view.
		switch (status) {
		case -1:// 未反馈
			holder.tvFinishStatus.setText("未反馈");
			holder.tvFeedbackTime.setText("---");
			break;
		case 1:// 已完成
			holder.tvFinishStatus.setText("已完成");
			holder.tvFeedbackTime.setText(map.get("feedbackDate").toString());
			break;
		case 2:// 未完成
			holder.tvFinishStatus.setText("未完成");
			holder.tvFeedbackTime.setText(map.get("feedbackDate").toString());
			break;
		}
		int time = (Integer) map.get("time");
		// Worked example: a time of 25 shows "25分钟", while 0 or -3 shows "---".
		if (time <= 0) {
			holder.tvCostTime.setText("---");
		} else {
			holder.tvCostTime.setText(String.valueOf(time)+"分钟");
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tvName;
		TextView tvFinishStatus;
		TextView tvFeedbackTime;
		TextView tvCostTime;
	}
}
