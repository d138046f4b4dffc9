/*
 * Base for list adapters that support select-all, clearing all and collecting the chosen rows into
 * a Bundle; both state getters return null unless a subclass overrides them.
 */
package cn.quavora.android.custom_widget;

import android.os.Bundle;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

public abstract class CustomAbstractAdapter extends BaseAdapter {

	/**
	 * 全选
	 */
	public abstract void selectAllItems();
	/**
	 * 取消全选
	 */
	public abstract void cancelSelectAllItems();

	public abstract Bundle getSelectedItemData();

	/**
	 * 获取所有的checkbox的选中状态
	 * @return 全部checkbox选中状态
	 */
	public List<Map<String, Boolean>> getCheckBoxStates() {
		return null;
	}
	
	/**
	 * 
	 * @return checkbox选中状态列表，默认返回null
	 */
	public List<Boolean> getCheckBoxCheckedStates() {
		return null;
	}
}
