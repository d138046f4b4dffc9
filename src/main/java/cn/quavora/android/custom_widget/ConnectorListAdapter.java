/*
 * Adapter listing students, each with up to two contact checkboxes, for choosing which contacts
 * receive a message. The constructor builds two lists parallel to dealList: the visibility of each
 * checkbox, decided by whether the contact id is present, and its checked state, restored from a
 * JSON array or defaulted to unchecked. getView binds rows from these lists and writes clicks back
 * into the checked state. getSelectedItemData reads both lists and collects the checked, visible
 * contacts into a Bundle keyed by student id.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收处理人列表Adapter
 *
 */
public class ConnectorListAdapter extends CustomAbstractAdapter {

	private Context context;
	private List<Map<String, String>> dealList;
	/**
	 * Per row, View.VISIBLE or View.INVISIBLE under the keys cb1 and cb2; fixed once construction
	 * ends.
	 */
	private List<Map<String, Integer>> checkBoxVisibilitys;
	/**
	 * Per row, the checked flags under the keys cb1 and cb2; select-all and clear-all rebuild it
	 * with dealList's size.
	 */
	private List<Map<String, Boolean>> checkBoxStates;
	
	public ConnectorListAdapter(Context context, 
			List<Map<String, String>> dealList, String checkedPersonStates) {
		this.context = context;
		this.dealList = dealList;
		
		checkBoxStates = new ArrayList<Map<String, Boolean>>();
		checkBoxVisibilitys = new ArrayList<Map<String, Integer>>();
		// Stays true unless the whole JSON array parses; while true, the loop below adds an
		// unchecked default for each row.
		boolean flag = true;
		// 有已保存的选中状态时从JSON恢复
		if ( null != checkedPersonStates && !"".equals(checkedPersonStates) ) {
			try {
				JSONArray ja = new JSONArray(checkedPersonStates);
				for ( int i = 0; i < ja.length(); i++ ) {
					// Each array element is read as a string and parsed again as an object that
					// must hold boolean cb1 and cb2; a restored array should have one element per
					// dealList row, in the same order.
					JSONObject jo = new JSONObject(ja.getString(i));
					Map<String, Boolean> checkedMap = new HashMap<String, Boolean>();
					checkedMap.put("cb1", jo.getBoolean("cb1"));
					checkedMap.put("cb2", jo.getBoolean("cb2"));
					
					checkBoxStates.add(checkedMap);
				}
				flag = false;
			} catch (JSONException e) {
				e.printStackTrace();
				checkBoxStates.clear(); // 没有全部恢复时全部按默认状态重建
			}
		}
		
		for ( int i = 0; i < dealList.size(); i++ ) {
			if ( flag ) {
				Map<String, Boolean> checkedMap = new HashMap<String, Boolean>();
				checkedMap.put("cb1", false);
				checkedMap.put("cb2", false);
				
				checkBoxStates.add(checkedMap);
			}
			Map<String, Integer> visibilityMap = new HashMap<String, Integer>();
			Map<String, String> map = dealList.get(i);
			// A contact counts as absent when its id is null, empty or the literal string "null";
			// for example conId "12" with con2Id "null" gives a visible first box and an invisible
			// second one.
			if ( null == map.get("conId") || map.get("conId").equals("") 
					|| map.get("conId").equals("null") ) {
				// 如果当前学生没有联系人
				visibilityMap.put("cb1", View.INVISIBLE);
			} else {
				visibilityMap.put("cb1", View.VISIBLE);
			}
			if ( null == map.get("con2Id") || map.get("con2Id").equals("")
					|| map.get("con2Id").equals("null")) {
				// 如果当前学生没有第二联系人
				visibilityMap.put("cb2", View.INVISIBLE);
			} else {
				visibilityMap.put("cb2", View.VISIBLE);
			}
			checkBoxVisibilitys.add(visibilityMap);
		}
	}
	
	@Override
	public int getCount() {
		return dealList.size();
	}

	@Override
	public Object getItem(int position) {
		return dealList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so listeners and checked states are set anew from
		// the lists each time.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.choose_cc_connector_item_layout, null);
		
		TextView tv_stu_name = (TextView) v.findViewById(R.id.tv_stu_name);
		final CheckBox cb_choose_parent1 = (CheckBox) v.findViewById(R.id.cb_choose_parent1);
		TextView tv_parent1_name = (TextView) v.findViewById(R.id.tv_parent1_name);
		final CheckBox cb_choose_parent2 = (CheckBox) v.findViewById(R.id.cb_choose_parent2);
		TextView tv_parent2_name = (TextView) v.findViewById(R.id.tv_parent2_name);
		
		final Map<String, String> map = dealList.get(position);
		// 学生名字文本框 设置文本
		tv_stu_name.setText(map.get("stuName"));
		
		cb_choose_parent1.setVisibility(checkBoxVisibilitys.get(position).get("cb1"));
		cb_choose_parent2.setVisibility(checkBoxVisibilitys.get(position).get("cb2"));
		
		// Hidden boxes get neither a restored state nor a listener, so their stored flag changes
		// only through select-all or clear-all.
		if ( cb_choose_parent1.getVisibility() == View.VISIBLE ) {
			cb_choose_parent1.setChecked(checkBoxStates.get(position).get("cb1"));
			cb_choose_parent1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					// The click has already toggled the box, so isChecked is the new state;
					// storing it by position keeps it across the redraw that notifyDataSetChanged
					// starts.
					checkBoxStates.get(position).put("cb1", cb.isChecked());
					ConnectorListAdapter.this.notifyDataSetChanged();
				}
			});
		}
		if ( cb_choose_parent2.getVisibility() == View.VISIBLE ) {
			cb_choose_parent2.setChecked(checkBoxStates.get(position).get("cb2"));
			cb_choose_parent2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					checkBoxStates.get(position).put("cb2", cb.isChecked());
					ConnectorListAdapter.this.notifyDataSetChanged();
				}
			});
		}
		
		// 设置联系人名字
		if ( null != map.get("conId") && !map.get("conId").equals("") 
				&& !map.get("conId").equals("null") ) {
			// 如果有联系人，显示联系人名字
			tv_parent1_name.setText(map.get("conName"));
		}
		
		if ( null != map.get("con2Id") && !map.get("con2Id").equals("")
				&& !map.get("con2Id").equals("null")) {
			tv_parent2_name.setText(map.get("con2Name"));
		}
		
		return v;
	}

	@Override
	public void selectAllItems() {
		// Marks both boxes of every row, visible or not; getSelectedItemData leaves out hidden
		// ones by checking visibility.
		checkBoxStates.clear();
		for ( int i = 0; i < dealList.size(); i++ ) {
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("cb1", true);
			map.put("cb2", true);
			checkBoxStates.add(map);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public void cancelSelectAllItems() {
		checkBoxStates.clear();
		for ( int i = 0; i < dealList.size(); i++ ) {
			Map<String, Boolean> map = new HashMap<String, Boolean>();
			map.put("cb1", false);
			map.put("cb2", false);
			checkBoxStates.add(map);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public List<Map<String, Boolean>> getCheckBoxStates() {
		return this.checkBoxStates;
	}
	
	/**
	 * 
	 * 获取已选择的数据
	 * 
	 */
	@Override
	public Bundle getSelectedItemData() {
		Bundle bundleAll = new Bundle();
		for ( int i = 0; i < checkBoxStates.size(); i++ ) {
			
			// A box counts as selected only when it is both visible and checked, so rows without a
			// contact add nothing even after select-all.
			int cb1Visibility = checkBoxVisibilitys.get(i).get("cb1");
			int cb2Visibility = checkBoxVisibilitys.get(i).get("cb2");
			boolean cb1CheckedState = checkBoxStates.get(i).get("cb1");
			boolean cb2CheckedState = checkBoxStates.get(i).get("cb2");
			
			Bundle bundle = new Bundle();
			if ( cb1Visibility == View.VISIBLE && cb1CheckedState
					== true ) {
				bundle.putString("stuName", dealList.get(i).get("stuName"));
				bundle.putString("stuId", dealList.get(i).get("stuId"));
				bundle.putString("conId", dealList.get(i).get("conId"));
				bundle.putString("conName", dealList.get(i).get("conName"));
				bundle.putString("conMobile", dealList.get(i).get("conMobile"));
				bundle.putString("conPertype", dealList.get(i).get("conPertype"));
			}
			
			if ( cb2Visibility == View.VISIBLE && cb2CheckedState 
					== true ) {
				// When both contacts are chosen they share one inner bundle: stuName and stuId are
				// written twice with the same values, while the con and con2 keys stay separate.
				bundle.putString("stuName", dealList.get(i).get("stuName"));
				bundle.putString("stuId", dealList.get(i).get("stuId"));
				bundle.putString("con2Id", dealList.get(i).get("con2Id"));
				bundle.putString("con2Name", dealList.get(i).get("con2Name"));
				bundle.putString("con2Mobile", dealList.get(i).get("con2Mobile"));
				bundle.putString("con2Pertype", dealList.get(i).get("con2Pertype"));
			}
			
			// Rows with nothing chosen are left out; because the key is stuId, a later row with
			// the same stuId replaces an earlier one.
			if ( bundle.size() > 0 ) {
				bundleAll.putBundle(dealList.get(i).get("stuId"), bundle);
			}
		}
		
		return bundleAll;
	}

}
