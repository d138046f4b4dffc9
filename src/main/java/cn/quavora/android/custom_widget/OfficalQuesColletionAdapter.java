/*
 * Shows collection folders as a single-choice radio list and reports the chosen folder.
 * radioButtonCheckedState holds one flag per row, parallel to collectionList. Clicking an
 * unchecked radio clears every flag, sets that row's flag, notifies the Observer given to the
 * constructor, and refreshes the list. Callers read the choice with getSelectedCollectionMap and
 * can reset it with removeCheckedState. The flags are sized once in the constructor, so they line
 * up with collectionList only while the list keeps that size.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class OfficalQuesColletionAdapter extends BaseAdapter{
    /**
     * Flag i belongs to collectionList.get(i); the click handler keeps at most one flag true.
     */
    private List<Boolean> radioButtonCheckedState = new ArrayList<Boolean>(); // 记录每个radio按钮的选择状态：true为选中
    // 收藏夹列表数据
    private List<Map<String, String>> collectionList; 
    private Context context;
    // 创建Observable
    private ObservableWidget observableWidget = new ObservableWidget();
    
    /**
     * One flag per row starts false, so nothing is selected at first; the observer is notified
     * with a null argument, because notifyObservers() is called without data.
     */
    public OfficalQuesColletionAdapter(Context context,List<Map<String, String>> collectionList, Observer observer) {
		this.context = context;
		this.collectionList = collectionList;// 赋值收藏夹列表数据
		for (int i = 0; i < collectionList.size(); i++) {
			radioButtonCheckedState.add(false);
		}
		// 注册观察者，选中项变化时得到通知
		observableWidget.addObserver(observer);
	}
    //返回选中的收藏夹数据
    public Map<String, String> getSelectedCollectionMap(){
    	// Returns the map of the first true flag, which is the only one under single choice, or
    	// null when nothing is selected.
    	int i=0;
    	for(boolean checked:radioButtonCheckedState){
    		if(checked){
    			return collectionList.get(i);
    		}
    		i++;
    	}
    	return null;
    }
    public void removeCheckedState(){
    	// The refresh makes every visible radio redraw unchecked from the flags.
    	Collections.fill(radioButtonCheckedState, false);
    	notifyDataSetChanged();
    }
	@Override
	public int getCount() {
		return collectionList.size();
	}

	@Override
	public Object getItem(int position) {
		return collectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ese_offical_quest_collections_item_layout,null);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.tv_sele_collection_name);
			holder.radio = (RadioButton) convertView.findViewById(R.id.rb_sele_collection_item);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The label comes from each map's "folderName" entry.
		holder.text.setText(collectionList.get(position).get("folderName"));
		// The checked state is taken from the flags rather than left on the view, because a
		// recycled row would otherwise keep the previous row's state.
		holder.radio.setChecked(radioButtonCheckedState.get(position));
		holder.radio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 确保只选择一个radiobutton
				if (!radioButtonCheckedState.get(position)) {
					// This clears all flags first; it refreshes once here and once more after the
					// new flag is set.
					removeCheckedState();
					
					// 选中了重新记录
					radioButtonCheckedState.set(position, true);
					// Observable only notifies observers while its changed flag is set, so this
					// call must come before notifyObservers.
					observableWidget.setChanged(); // 设置被观察者内容变了
					observableWidget.notifyObservers(); // 给观察者发信号
					// 通知界面刷新
					notifyDataSetChanged();
				}
			}
		});
		return convertView;
	}
	/** 自定义的observable, 通知后自动清除变化标记 */
	private class ObservableWidget extends Observable {
		/**
		 * changeFlag is kept in step with Observable's own flag, which some versions of
		 * notifyObservers read instead of hasChanged.
		 */
		private boolean changeFlag = false;
		protected synchronized void clearChanged() {
			changeFlag = false;
			super.clearChanged();
		}
		protected synchronized void setChanged() {
			changeFlag = true;
			super.setChanged();
		}
		/**
		 * Reports changeFlag, which setChanged and clearChanged keep in step with the superclass
		 * flag.
		 */
		public synchronized boolean hasChanged() {
			return changeFlag;
		}
		public void notifyObservers(final Object data) {
			super.notifyObservers(data);
			// Clearing after notifying leaves the flag down, so a later notifyObservers without
			// setChanged reaches no one.
			clearChanged();
		}
		public void notifyObservers() {
			super.notifyObservers();
			clearChanged();
		}
	}

	// 缓存列表项中的控件
	static class ViewHolder {
		TextView text;
		RadioButton radio;
	}
}
