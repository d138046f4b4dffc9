/*
 * Shows one checkbox per teacher map and reuses UnitDataListAdapter's per-position boolean states
 * for checking, select-all and clear. Clicking a box writes its state back into that list and
 * redraws the rows. getSelectedTeachers then gathers the checked rows into a Bundle keyed by
 * teaId.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.quavora.android.R;

import java.util.List;
import java.util.Map;

/**
 * 教师选择列表适配器：选择状态的保存与全选、取消同单元选择列表
 */
public class TeacherDataListAdapter extends UnitDataListAdapter {
	private Context context;

	/**
	 * checkedBoxStates is a JSON array of booleans, one per teacher, or null when none is checked.
	 */
	public TeacherDataListAdapter(Context cxt, List<Map<String, String>> teaList, String checkedBoxStates) {
		super(cxt, teaList, checkedBoxStates);
		this.context = cxt;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> teacher(int position) {
		return (Map<String, String>) getItem(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView, so no state carries
		// over between rows.
		View v = LayoutInflater.from(context).inflate(R.layout.con_choose_teacher_item_layout, null);
		CheckBox cb_choose_teacher = (CheckBox) v.findViewById(R.id.cb_choose_teacher);
		// 科目 + 教师姓名
		cb_choose_teacher.setText(teacher(position).get("subjectName") + "   " + teacher(position).get("teaName"));
		cb_choose_teacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCheckBoxStates().set(position, ((CheckBox) v).isChecked());
				notifyDataSetChanged();
			}
		});
		// Set after the listener is attached. setChecked does not fire an OnClickListener, so
		// restoring the state here does not write it back.
		cb_choose_teacher.setChecked(getCheckBoxStates().get(position));
		return v;
	}

	public void selectAllTeachers() {
		selectAllUnits();
	}

	public void cancelSelectTeachers() {
		cancelSelectAllUnits();
	}

	/**
	 * 获取所有选中的教师，按教师id存放
	 */
	public Bundle getSelectedTeachers() {
		Bundle bundleAll = new Bundle();
		for (int i = 0; i < getCount(); i++) {
			if (getCheckBoxStates().get(i)) {
				Bundle bundle = new Bundle();
				for (String key : new String[] {"teaId", "teaName", "teaMobile", "subjectName"}) {
					bundle.putString(key, teacher(i).get(key));
				}
				// Teachers that share a teaId overwrite each other, so the Bundle holds one entry
				// per id. An empty selection gives an empty Bundle.
				bundleAll.putBundle(teacher(i).get("teaId"), bundle);
			}
		}
		return bundleAll;
	}
}
