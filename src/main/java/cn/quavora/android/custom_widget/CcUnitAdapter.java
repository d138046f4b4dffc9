/*
 * List adapter that shows one row per cc unit, with the unit name and, once set, how many people
 * were chosen in that unit. Counts live in a list parallel to the unit list and are changed by
 * position through setSelectedPersonNumByItemPosition, which then redraws the list.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 选择知会单位Adapetr
 *
 */
public class CcUnitAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> ccUnitList;
	/**
	 * One entry per unit, all starting at 0 and created once in the constructor, so positions
	 * match ccUnitList only while that list keeps its size.
	 */
	private List<Integer> selectedPersonNums; // 已经选择人数
	
	public CcUnitAdapter(Context context, List<Map<String, String>> ccUnitList) {
		this.context = context;
		this.ccUnitList = ccUnitList;
		this.selectedPersonNums = new ArrayList<Integer>();
		for ( int i = 0; i < this.ccUnitList.size(); i++ ) {
			this.selectedPersonNums.add(0);
		}
	}
	
	public void setSelectedPersonNumByItemPosition(int position, int num) {
		this.selectedPersonNums.set(position, num);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return ccUnitList.size();
	}

	@Override
	public Object getItem(int position) {
		return ccUnitList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mInflater.inflate(R.layout.choose_cc_unit_item_layout, null);
		
		TextView unitNameItemText = (TextView) v.findViewById(R.id.unitNameItemText);
		unitNameItemText.setText(ccUnitList.get(position).get("unitName"));
		TextView tv_selected_persons_num = (TextView) v.findViewById(R.id.tv_selected_persons_num);
		// A count of 0 leaves the text as the layout sets it, so units with nobody chosen show no
		// number; a count of 3 shows "3".
		if ( selectedPersonNums.get(position) > 0 ) {
			tv_selected_persons_num.setText(String.valueOf(selectedPersonNums.get(position)));
		}
		return v;
	}

}
