/*
 * Binds series to recycled rows that show a cover image and a name parsed as HTML. Covers come
 * from the bitmaps map when cached by address; otherwise a GetImageTask fetches them, receiving
 * the image view, the address and the map. The constructor also registers the context with a
 * CustomObservable, so the context must implement java.util.Observer.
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
import cn.quavora.android.entity.Series;
import cn.quavora.android.task.GetImageTask;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * 系列列表数据适配器
 */
public class VideoSeriesAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Series> seriesList;

	private HashMap<String, Bitmap> bitmaps;

	private CustomObservable customObservable;

	public VideoSeriesAdapter(Context context, List<Series> list)
	{
		this.mContext = context;
		this.seriesList = list;
		bitmaps = new HashMap<String, Bitmap>();

		customObservable = new CustomObservable();
		// Throws ClassCastException at construction when the context is not an Observer.
		customObservable.addObserver((Observer) context);
	}

	@Override
	public int getCount()
	{
		return seriesList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return seriesList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View pView, ViewGroup parent)
	{
		ViewHolder holder;
		// Only freshly inflated rows go through this block; recycled rows get their holder back
		// from the tag.
		if (pView == null)
		{
			holder = new ViewHolder();

			pView = ((LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.ese_video_series_item, null);

			holder.ivSeriesCover = (ImageView) pView
					.findViewById(R.id.iv_series_cover);
			holder.tvSeriesName = (TextView) pView
					.findViewById(R.id.tv_series_name);
			// The collect icon is hidden once at inflation, and since no bind shows it, recycled
			// rows keep it hidden.
			holder.ivAddCollect = (ImageView) pView.findViewById(R.id.iv_add_collect);
			//这里隐藏这个X按钮
			holder.ivAddCollect.setVisibility(View.GONE);
			pView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) pView.getTag();
		}

		Series series = seriesList.get(position);

		// 显示系列封面（已缓存则直接显示，否则下载）；标记地址，下载完时只显示在仍属于这一行的视图上
		holder.ivSeriesCover.setTag(series.getBriefImage());
		// A hit shows the cached bitmap without starting a task.
		if (bitmaps.containsKey(series.getBriefImage()))
		{
			holder.ivSeriesCover.setImageBitmap(bitmaps.get(series.getBriefImage()));
		}
		else
		{
			new GetImageTask().execute(holder.ivSeriesCover,
					series.getBriefImage(), bitmaps);
		}

		// 系列名称
		String seriesName = series.getSeriesName();
        // The name is parsed as HTML, so markup and entities are rendered, for example "&amp;"
        // shows as "&".
        holder.tvSeriesName.setText(Html.fromHtml(seriesName));

		return pView;
	}

	static class ViewHolder
	{
		/**
		 * Looked up once per inflated row and reused on every later bind.
		 */
		ImageView ivSeriesCover;
		TextView tvSeriesName;
		ImageView ivAddCollect;
	}
}
