/*
 * Binds a list of Course objects to list rows, each showing only the course name in one title
 * view. The adapter keeps the list reference it was given and reads it on every call, so edits to
 * that list appear once the owner refreshes the view. Rows are inflated once and then reused
 * through a ViewHolder kept as the view tag.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Course;

import java.util.List;

public class MyEseKnowledgeMapAdapter extends BaseAdapter {
	private Context mContext;
	private List<Course> courseList;

	public MyEseKnowledgeMapAdapter(Context context, List<Course> list) {
		this.mContext = context;
		this.courseList = list;
	}

	public int getCount() {
		return courseList.size();
	}

	public Object getItem(int position) {
		return courseList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow row order rather than identifying a
		// course.
		return position;
	}

	public View getView(int position, View pView, ViewGroup parent) {
		ViewHolder holder;

		// A null pView means there is no recycled row, so one is inflated and its title view
		// cached in the tag; a reused row takes the cached holder and skips findViewById.
		if (pView == null) {
			holder = new ViewHolder();
			pView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ese_my_ese_knowledge_map_item, null);
			holder.tvTitle = (TextView) pView.findViewById(R.id.tv_title);
			pView.setTag(holder);
		} else {
			holder = (ViewHolder) pView.getTag();
		}

		Course c = courseList.get(position);
		holder.tvTitle.setText(c.getName());

		return pView;
	}

	static class ViewHolder {
		TextView tvTitle;
	}

}
