/*
 * Renders checkable unit rows labelled with the group name and the unit name, keeping one Boolean
 * per unit in checkBoxStates. The constructor either fills that list with false or restores it
 * from a JSON array string. Clicks, selectAllUnits and cancelSelectAllUnits update the list and
 * refresh the view, and getSelectedUnits reads it by index to build a Bundle of the checked units
 * keyed by u_id. getCheckBoxStates hands out the live list, whose size must match unitList for
 * getView and getSelectedUnits to index within range.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import cn.quavora.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 单元选择列表适配器
 */
public class UnitDataListAdapter extends BaseAdapter
{
	private List<Map<String, String>> unitList;
	private Context context;
	private List<Boolean> checkBoxStates;

	public UnitDataListAdapter(Context cxt, List<Map<String, String>> unitList, String checkBoxStatesArrayList)
	{
		this.context = cxt;
		this.unitList = unitList;
		// The capacity only preallocates; the list stays empty until the loop or the JSON restore
		// adds entries.
		checkBoxStates = new ArrayList<Boolean>(unitList.size());

		if (checkBoxStatesArrayList == null || checkBoxStatesArrayList.equals(""))
		{
			for (int i = 0; i < unitList.size(); i++)
			{
				this.checkBoxStates.add(i, false);
			}
		}
		else
		{
			try
			{
				// A string such as "[false,true]" yields two states, with the second unit checked.
				// If parsing fails partway, the exception is printed and the entries added so far
				// stay.
				JSONArray ja = new JSONArray(checkBoxStatesArrayList);
				for (int i = 0; i < ja.length(); i++)
				{
					this.checkBoxStates.add(i, ja.getBoolean(i));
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
		return unitList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return unitList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.choose_gg_unit_item_layout, null);
		
		// The label joins g_name and u_name with three spaces, so "A" and "B" give "A   B", and a
		// missing value appears as "null".
		CheckBox cb_choose_unit = (CheckBox) v.findViewById(R.id.cb_choose_unit);
		
		//g_name + 单元名称
		cb_choose_unit.setText(
				new StringBuilder(String.valueOf(unitList.get(position).get("g_name"))).append("   ").append(unitList.get(position).get("u_name")).toString());
		
		// 选中/反选某个单元
		cb_choose_unit.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				CheckBox cb = (CheckBox) v;
				// The CheckBox has toggled before onClick runs, so isChecked is the new state
				// stored for this position.
				checkBoxStates.set(position, cb.isChecked());
				
				notifyDataSetChanged();
			}
		});

		// setChecked does not fire the click listener, so restoring the state here leaves
		// checkBoxStates unchanged.
		cb_choose_unit.setChecked(checkBoxStates.get(position));
		
		return v;
	}

	/**
	 * 全选所有单元
	 */
	public void selectAllUnits()
	{
		Collections.fill(this.checkBoxStates, true);
		this.notifyDataSetChanged();
	}

	/**
	 * 取消所有单元
	 */
	public void cancelSelectAllUnits()
	{
		Collections.fill(this.checkBoxStates, false);

		this.notifyDataSetChanged();
	}

	/**
	 * 获取所有选中的单元信息
	 * 
	 * @return Bundle方式返回数据
	 */
	public Bundle getSelectedUnits()
	{
		Bundle bundleAll = new Bundle();

		for (int i = 0; i < checkBoxStates.size(); i++)
		{
			if (this.checkBoxStates.get(i))
			{
				Bundle bundle = new Bundle();
				bundle.putString("u_id", unitList.get(i).get("u_id"));
				bundle.putString("u_name", unitList.get(i).get("u_name"));
				
				// The value is read from the lowercase key "unitsendnum" but stored under
				// "unitSendNum".
				bundle.putString("unitSendNum", unitList.get(i).get("unitsendnum"));

				// If two checked units share a u_id, only the last one is kept in the result.
				bundleAll.putBundle(unitList.get(i).get("u_id"), bundle);
			}
		}

		return bundleAll;
	}

	public List<Boolean> getCheckBoxStates()
	{
		return checkBoxStates;
	}
}
