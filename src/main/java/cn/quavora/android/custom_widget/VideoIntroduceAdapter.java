/*
 * Shows course details as key/content rows. The row whose key is 学员评价 shows an Integer rating as
 * stars, and every other row shows its content as HTML text. Each recycled row holds one RatingBar
 * and one TextView created in code. Each bind empties the content container and adds back
 * whichever of the two fits.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.quavora.android.R;

import java.util.HashMap;
import java.util.List;

/**
 * 课程介绍列表适配器
 */
public class VideoIntroduceAdapter extends BaseAdapter
{
	/** 列表项布局 */
	protected int itemLayout = R.layout.ese_video_introduce_item;
	private Context mContext;
	/**
	 * Each map needs a "key" and a "content"; content must be an Integer for the rating row and is
	 * otherwise converted with toString.
	 */
	private List<HashMap<String, Object>> itemList;

	public VideoIntroduceAdapter(Context context,
			List<HashMap<String, Object>> list)
	{
		this.mContext = context;
		this.itemList = list;
	}

	@Override
	public int getCount()
	{
		return itemList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View pView, ViewGroup parent)
	{
		ViewHolder holder;
		if (pView == null)
		{
			holder = new ViewHolder();

			pView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(itemLayout, null);

			holder.tvKey = (TextView) pView
					.findViewById(R.id.tv_introduce_key);
			holder.llContent = (LinearLayout) pView.findViewById(R.id.ll_introduce_content);

			// 小号评分条，用于显示学员评价
			holder.rb = new RatingBar(pView.getContext(), null,
					android.R.attr.ratingBarStyleSmall);
			// With five stars, a rating of 4 fills four of the five.
			holder.rb.setNumStars(5);

			// Created once per row in code and reused across binds, like the rating bar.
			holder.tvContent = new TextView(pView.getContext());
			holder.tvContent.setTextSize(15);
			holder.tvContent.setTextColor(pView.getResources().getColor(R.color.ese_text_black));

			pView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) pView.getTag();
		}

		HashMap<String, Object> map = itemList.get(position);
		String key = map.get("key").toString();
		holder.tvKey.setText(key);
		// Clearing first keeps only one child in the container, because adding rb or tvContent
		// again while it still has this parent would throw IllegalStateException.
		holder.llContent.removeAllViews();
		
		if ("学员评价".equals(key)) 
		{
			// A value that is not an Integer here throws ClassCastException.
			Integer rating = (Integer) map.get("content");
			holder.rb.setRating(rating);

			holder.llContent.addView(holder.rb);
		}
		else 
		{
			holder.tvContent.setText(Html.fromHtml(map.get("content").toString()));
			holder.llContent.addView(holder.tvContent);
		}

		return pView;
	}

	static class ViewHolder
	{
		TextView tvKey;
		LinearLayout llContent;
		RatingBar rb;
		TextView tvContent;
	}
}
