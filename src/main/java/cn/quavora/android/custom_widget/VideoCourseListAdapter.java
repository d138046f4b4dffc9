/*
 * Lists courses with a cover image, a title, a price or progress line and a right-hand icon, and
 * reports icon clicks to the hosting context, which must implement java.util.Observer. Rows are
 * recycled through a ViewHolder, and covers come from the bitmaps map by address or are fetched
 * with GetImageTask. The adapter-wide type, together with each course's object type, chooses what
 * the price line shows and which icon appears. An icon click sends the context a JSON string
 * holding the source, operation, position and type.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Course;
import cn.quavora.android.task.GetImageTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程列表数据适配器
 */
public class VideoCourseListAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<Course> courseList;
	/**
	 * Fixed for the adapter's life, so every row of one list goes through the same branch of
	 * getView; 1, 4, 5 and 6 are the values the code tests.
	 */
	private int type;// 列表类型

	private HashMap<String, Bitmap> bitmaps;

	private CustomObservable customObservable;

	public VideoCourseListAdapter(Context context, ArrayList<Course> list,
			int type)
	{
		this.mContext = context;
		this.courseList = list;
		this.type = type;
		bitmaps = new HashMap<String, Bitmap>();

		customObservable = new CustomObservable();
		// The cast throws ClassCastException at construction if the context is not an Observer.
		customObservable.addObserver((Observer) context);
	}

	@Override
	public int getCount()
	{
		return courseList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return courseList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	// 1.课程封面，2.课程名称，3.价格，4.按钮
	@Override
	public View getView(final int position, View pView, ViewGroup parent)
	{
		ViewHolder holder;
		if (pView == null)
		{
			holder = new ViewHolder();

			pView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.ese_video_course_list_item_layout, null);

			holder.ivCourseCover = (ImageView) pView
					.findViewById(R.id.iv_course_cover);
			holder.tvCourseTitle = (TextView) pView
					.findViewById(R.id.tv_course_title);
			holder.tvCoursePrice = (TextView) pView
					.findViewById(R.id.tv_course_price);
			holder.ivNext = (ImageView) pView.findViewById(R.id.iv_next);

			pView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) pView.getTag();
		}

		Course course = courseList.get(position);

		// 显示课程封面（已缓存则直接显示，否则下载）；标记地址，下载完时只显示在仍属于这一行的视图上
		holder.ivCourseCover.setTag(course.getBriefImage());
		if (bitmaps.containsKey(course.getBriefImage()))
		{
			holder.ivCourseCover.setImageBitmap(bitmaps.get(course.getBriefImage()));
		}
		else
		{
			new GetImageTask().execute(holder.ivCourseCover,
					course.getBriefImage(), bitmaps);
		}

		// 课程标题
		holder.tvCourseTitle.setText(Html.fromHtml(course.getName()));

		// 课程价格（类型为1、5、6且对象类型为1、2时隐藏该view）；复用的视图可能来自隐藏了价格的行
		holder.tvCoursePrice.setVisibility(View.VISIBLE);
		// The icon is reset to the play image first because a recycled row may still show the
		// other icon.
		holder.ivNext.setImageResource(R.drawable.ese_icon_video_play);
		// With type 5 and a course of object type 2, the price line is hidden and the other icon
		// is shown. With type 5 and object type 3, the code falls through to the price branch.
		if ((type == 1 || type == 5 || type == 6)
				&& (course.getObjectType() == 1 || course.getObjectType() == 2))
		{
			holder.tvCoursePrice.setVisibility(View.GONE);

			// 设置右按钮的图片
			holder.ivNext.setImageResource(R.drawable.ese_icon_group_push);
		}
		else if (type == 4)
		{
			String text = "<font color='gray'>学习进度：" + course.getStudyProgress()
					+ "&nbsp;&nbsp;&nbsp;&nbsp;有效期至："
					+ course.getExpireDate() + "</font>";

			holder.tvCoursePrice.setText(Html.fromHtml(text));
			// Text size 8 is never reset elsewhere, but because type is fixed per adapter, every
			// row of a type 4 list takes this branch.
			holder.tvCoursePrice.setTextSize(8);
		}
		else
		{
			// getFree equal to 1 shows the course as free, and any other value shows the current
			// price.
			if (course.getFree() == 1)
			{
				String text = "<font color='gray'>价格：</font><font color='green'>免费</font>";
				holder.tvCoursePrice.setText(Html.fromHtml(text));
			}
			else
			{
				// The price is formatted to two decimals, so 12.5 becomes ￥12.50.
				String text = "<font color='gray'>价格：</font>"
						+ String.format("￥%.2f", course.getCurPrice())
						+ "&nbsp;&nbsp;&nbsp;<font color='green'>可免费试听</font>";
				holder.tvCoursePrice.setText(Html.fromHtml(text));
			}
		}

		// A new listener replaces the old one on each bind, so a recycled icon reports its current
		// position.
		holder.ivNext.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// 通知观察者处理点击
				dealClickMethod(position, 2);
			}
		});

		return pView;
	}

	/**
	 * 用于处理Button的点击事件
	 * 
	 * @param pos
	 * @param btnClickedDo
	 */
	private void dealClickMethod(int pos, int btnClickedDo)
	{
		customObservable.setChangeFlag(true);
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("from", "course");
			jo.put("operateType", btnClickedDo);
			jo.put("position", pos);
			// For type 1 and row 3, the observer gets from "course", operateType 2, position 3 and
			// type 1.
			jo.put("type", type);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		customObservable.notifyObservers(String.valueOf(jo));
	}

	static class ViewHolder
	{
		/**
		 * Child views, looked up once per inflated row.
		 */
		ImageView ivCourseCover;
		TextView tvCourseTitle;
		TextView tvCoursePrice;
		ImageView ivNext;
	}
}
