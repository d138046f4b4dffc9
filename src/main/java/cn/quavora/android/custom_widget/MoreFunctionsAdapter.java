/*
 * Shows a list of function entries, each a map holding an image resource id under "drawableId" and
 * a title under "title", as rows with an image and a text. Rows are recycled through a ViewHolder,
 * and the adapter itself handles no clicks.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.HashMap;
import java.util.List;

public class MoreFunctionsAdapter extends BaseAdapter{
	private Context mContext;
	private List<HashMap<String, Object>> functionsList;

	public MoreFunctionsAdapter(Context context, List<HashMap<String, Object>> functionsList){
		this.mContext = context;
		this.functionsList = functionsList;
	}
	
	/**
	 * Each map in functionsList is one row, indexed directly by position.
	 */
	public int getCount() {
		return functionsList.size();
	}

	public Object getItem(int position) {
		return functionsList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View pView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for a new row; a recycled row reuses the cached
		// holder.
		if(pView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			pView = inflater.inflate(R.layout.ese_more_functions_item, null);
			holder.ivFuncImage = (ImageView) pView.findViewById(R.id.iv_more_func_image);
			holder.tvFuncTitle = (TextView) pView.findViewById(R.id.tv_more_func_title);
			pView.setTag(holder);
		} else{
			holder = (ViewHolder) pView.getTag();
		}
		HashMap<String, Object> map = functionsList.get(position);
		// "drawableId" must hold an Integer resource id; a missing value throws
		// NullPointerException on unboxing.
		holder.ivFuncImage.setImageResource((Integer)map.get("drawableId"));
		// "title" must be present, since toString is called on it.
		holder.tvFuncTitle.setText(map.get("title").toString());
		return pView;
	}
	
	static class ViewHolder{
		TextView tvFuncTitle;
		ImageView ivFuncImage;
	}
}
