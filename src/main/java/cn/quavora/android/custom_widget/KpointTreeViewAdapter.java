/*
 * Shows a flattened tree of knowledge-point nodes as a list, indenting each row by the node's
 * level and choosing its icon by whether the node is a leaf and whether it is expanded. The list
 * passed in is handed to the ArrayAdapter superclass and is also read directly by getCount,
 * getItem and getView. A tap on a row's text or icon sends the row position as an Integer to the
 * context, which must implement Observer. The adapter changes no node state itself.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.KpointTreeNode;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class KpointTreeViewAdapter extends ArrayAdapter<KpointTreeNode> {
    private List<KpointTreeNode> kpointTree;
    private Context context;
    /**
     * The layout inflated for each new row; it must contain tv_child_kpoint_name and
     * iv_child_kpoint_icon.
     */
    private int textViewResourceId;
    private Bitmap iconCollapse;
    private Bitmap iconExpand;
    private Bitmap iconSecondCollapse;
    private Bitmap iconSecondExpand;
    private CustomObservable convertViewClickObservable;

	public KpointTreeViewAdapter(Context context, int textViewResourceId,
			List<KpointTreeNode> kpointTree) {
		super(context, textViewResourceId, kpointTree);
		this.kpointTree = kpointTree;
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		// The four icons are decoded once here and shared by every row.
		iconCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.ese_icon_collapse);
		iconExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.ese_icon_expand);
		iconSecondCollapse = BitmapFactory.decodeResource(context.getResources(), R.drawable.ese_icon_second_collapse);
		iconSecondExpand = BitmapFactory.decodeResource(context.getResources(), R.drawable.ese_icon_second_expand);
        convertViewClickObservable = new CustomObservable();
        convertViewClickObservable.addObserver((Observer) context);
	}
	
    /* (non-Javadoc)
     * 重写getCount()方法
     * @see android.widget.BaseAdapter#getCount()
     */
	public int getCount() {
		// Counts the field list, the same list the superclass was given.
		return kpointTree.size();
	}
	
    /* (non-Javadoc)
     * 重写getItem()方法
     * @see android.widget.BaseAdapter#getItem(int)
     */
	public KpointTreeNode getItem(int position) {
		return kpointTree.get(position);
	}
	
	/* (non-Javadoc)
	 * 重写getView()方法
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View pView, ViewGroup parent) {
		ViewHolder holder;
		if(pView == null) {
			pView = LayoutInflater.from(context).inflate(textViewResourceId, null);
			holder = new ViewHolder();
			holder.text = (TextView) pView.findViewById(R.id.tv_child_kpoint_name);
			holder.icon = (ImageView) pView.findViewById(R.id.iv_child_kpoint_icon);
			pView.setTag(holder);
		} else {
			holder = (ViewHolder) pView.getTag();
		}
        final KpointTreeNode obj = kpointTree.get(position);
		// Both listeners are rebuilt on every bind, so a recycled row reports its current
		// position.
		holder.text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				convertViewClickObservable.setChangeFlag(true);
				// The observer gets the position as an Integer, not as JSON.
				convertViewClickObservable.notifyObservers(position);
			}
		});
		holder.icon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				convertViewClickObservable.setChangeFlag(true);
				convertViewClickObservable.notifyObservers(position);
			}
		});
		int level = obj.getLevel();
		// Indents the icon by 25 pixels per level (level 2 gives 50) and keeps its top and bottom
		// padding.
		holder.icon.setPadding(25 * level, holder.icon.getPaddingTop(), 0, holder.icon.getPaddingBottom());
		holder.icon.setVisibility(View.VISIBLE); // 复用的视图可能来自隐藏了图标的0级叶子节点
		holder.text.setText(obj.getName());
		// Text shrinks one size per level: 15 at level 0 and 12 at level 3.
		holder.text.setTextSize(15 - level);
		// There are three cases: a collapsed branch, an expanded branch, and a leaf, with level 0
		// using different icons from deeper levels.
		if (!obj.isLeaf() && !obj.isExpanded()) {
			if (level == 0) { 
				// level =0 ,加号 
				holder.icon.setImageBitmap(iconCollapse);
			} else { 
				// 非0级，文件夹关闭
				holder.icon.setImageBitmap(iconSecondCollapse);
			}
		} else if (!obj.isLeaf() && obj.isExpanded()) { 
			if (level == 0) { 
				// level =0 ,减号 
				holder.icon.setImageBitmap(iconExpand);
			} else { 
				// 非0级，文件夹展开
				holder.icon.setImageBitmap(iconSecondExpand);
			}
		} else if(obj.isLeaf()) { 
			//如果是0级叶子节点，则隐藏加号图标
			if(obj.isLeaf() && level == 0){				
				// A level-0 leaf keeps the icon's space but makes it invisible, so its text lines
				// up with the level-0 branches.
				holder.icon.setImageBitmap(iconCollapse);
				holder.icon.setVisibility(View.INVISIBLE);
			}
			// Only leaf rows get the text and background colours set here.
			holder.text.setTextColor(context.getResources().getColor(R.color.ese_text_black));
			pView.setBackgroundColor(context.getResources().getColor(R.color.bg_main));
		}
		return pView;
	}
	
	static class ViewHolder {
		ImageView icon;
		TextView text;
	}
}
