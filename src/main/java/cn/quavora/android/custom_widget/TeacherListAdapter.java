/*
 * Backs a list of checkable teacher rows with a parallel list of Boolean states, one per teacher
 * index. The constructor builds that list from scratch or restores it from a JSON array string.
 * Row clicks, select-all and cancel-all write into the list and then refresh the view, and
 * getSelectedItemData walks it by index to collect the name, id and mobile of each checked teacher
 * into one Bundle. getCheckBoxCheckedStates hands out the same live list, so it and teacherList
 * must stay the same length and in the same order.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import cn.quavora.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 教师列表适配器 功能点：
 * 1、选择/反选某个教师（点击教师名后，用于教师列表选中状态显示、发送选中的教师数据） 2、全选/取消全选（全选按钮被点击时）
 * 3、获取选中教师详细数据（以Bundle形式返回）
 */
public class TeacherListAdapter extends CustomAbstractAdapter
{
	// 上下文，用于getView方法中、构造方法中
	private Context context;

	// 保存教师信息
	private List<Map<String, String>> teacherList;

	// 保存复选框选中状态
	private List<Boolean> checkBoxCheckedStates = new ArrayList<Boolean>();

	public TeacherListAdapter(Context context, List<Map<String, String>> tl, String boxCheckStates)
	{
		this.context = context;
		this.teacherList = tl;

		// 没有已保存的选中状态时全部置为未选中，否则从JSON数组恢复
		if (boxCheckStates == null || boxCheckStates.equals(""))
		{
			// With no saved state, one false is added per teacher, so a list of 3 teachers starts
			// as [false, false, false].
			for (int i = 0; i < tl.size(); i++)
			{
				checkBoxCheckedStates.add(false);
			}
		}
		else
		{
			try
			{
				// The restored list takes the JSON array's length, so "[true,false]" gives two
				// states. On a parse error the exception is printed and only the entries added
				// before it remain.
				JSONArray ja = new JSONArray(boxCheckStates);
				for (int i = 0; i < ja.length(); i++)
				{
					this.checkBoxCheckedStates.add(i, ja.getBoolean(i));
				}
				notifyDataSetChanged();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount()
	{
		return this.teacherList.size();
	}

	/**
	 * 设定被选中老师的CheckBox勾选状态（全选时）
	 */
	@Override
	public void selectAllItems()
	{
		// fill keeps the list's size and only overwrites every entry, so indexes still line up
		// with teacherList.
		Collections.fill(this.checkBoxCheckedStates, true);
		this.notifyDataSetChanged();
	}

	/**
	 * 取消教师CheckBox勾选状态（全不选时）
	 */
	@Override
	public void cancelSelectAllItems()
	{
		Collections.fill(this.checkBoxCheckedStates, false);
		this.notifyDataSetChanged();
	}

	/**
	 * 获取被选中Item数据（用于发送）
	 * 
	 * @return 选中Item的详细信息
	 */
	@Override
	public Bundle getSelectedItemData()
	{
		Bundle bundleAll = new Bundle();

		// i tracks the teacher index alongside the enhanced for loop, so it must be incremented
		// for every state, checked or not.
		int i = 0;
		// 被选中老师信息用Bundle方式保存，以tea_id为键
		for (boolean checkedState : checkBoxCheckedStates)
		{
			if (checkedState)
			{
				Bundle bundle = new Bundle();
				bundle.putString("tea_name", teacherList.get(i).get("tea_name"));
				bundle.putString("tea_id", teacherList.get(i).get("tea_id"));
				bundle.putString("mobile", teacherList.get(i).get("mobile"));

				// Entries are keyed by tea_id, so if two checked teachers share an id, only the
				// later one is left in the result.
				bundleAll.putBundle(teacherList.get(i).get("tea_id"), bundle);
			}

			i++;
		}

		return bundleAll;
	}

	@Override
	public Object getItem(int position)
	{
		return teacherList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = LayoutInflater.from(context).inflate(R.layout.choose_cc_teacher_item_layout, null);

		final CheckBox cb = (CheckBox) v.findViewById(R.id.cb_choose_teacher);

		// String.valueOf turns a missing name into the text "null".
		cb.setText(String.valueOf(teacherList.get(position).get("tea_name")));
		cb.setChecked(checkBoxCheckedStates.get(position));

		// 选中/取消某个老师
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A CheckBox has already toggled itself when its click listener runs, so isChecked
				// is the new state.
				CheckBox cb = (CheckBox) v;
				// 设置对应position的CheckBox状态
				checkBoxCheckedStates.set(position, cb.isChecked());
				// 刷新列表
				TeacherListAdapter.this.notifyDataSetChanged();
			}

		});

		return v;
	}

	// getter方法-----------------------------------------

	@Override
	public List<Boolean> getCheckBoxCheckedStates()
	{
		// The live list is returned rather than a copy, so changes made by a caller show up on the
		// next refresh.
		return checkBoxCheckedStates;
	}

}
