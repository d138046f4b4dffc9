/*
 * Turns a list of Teacher objects into list rows, each showing the teacher's photo and a text of
 * the form "name，description", with the description cut down to 60 characters. Photos are reused
 * from a map owned by the adapter, keyed by image address. On a cache miss, that map is handed to
 * GetImageTask together with the target view. Recycled rows keep their looked-up views in a
 * ViewHolder stored as the row's tag.
 */
package cn.quavora.android.custom_widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quavora.android.R;
import cn.quavora.android.entity.Teacher;
import cn.quavora.android.task.GetImageTask;

import java.util.HashMap;
import java.util.List;

/**
 * 名师  适配器
 */
public class VideoTeachersAdapter extends BaseAdapter {
	private Context mContext;
	private List<Teacher> teachersList;
	/**
	 * Keyed by the teacher's brief image address and created once per adapter, so it lives as long
	 * as the adapter. Nothing here removes entries.
	 */
	private HashMap<String, Bitmap> bitmaps;

	public VideoTeachersAdapter(Context context, List<Teacher> teachers) {
		mContext = context;
		teachersList = teachers;
		bitmaps = new HashMap<String, Bitmap>();
	}

	public int getCount() {
		return teachersList.size();
	}

	public Object getItem(int position) {
		return teachersList.get(position);
	}

	public long getItemId(int position) {
		// The id is simply the position, so ids follow list order rather than identifying a
		// teacher.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflation and view lookup happen only for a fresh row. A recycled row gets its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.ese_video_teachers_item, null);
			holder.ivTeacherPhoto = (ImageView) convertView
					.findViewById(R.id.iv_video_teacher_photo);
			holder.tvTeacherIntroduction = (TextView) convertView
					.findViewById(R.id.tv_video_teacher_description);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Teacher teacher = teachersList.get(position);
		// The cached bitmap of the image address is used when there is one. Otherwise
		// GetImageTask is started with the view, tagged with the address, and the cache.
		holder.ivTeacherPhoto.setTag(teacher.getBriefImage());
		if (bitmaps.containsKey(teacher.getBriefImage())) {
			holder.ivTeacherPhoto.setImageBitmap(bitmaps.get(teacher.getBriefImage()));
		} else {
			new GetImageTask().execute(holder.ivTeacherPhoto, teacher.getBriefImage(), bitmaps);
		}
		String description = teacher.getDescription();
		// Worked example: a 75-character description becomes its first 60 characters plus "……",
		// while one of exactly 60 characters is left as it is.
		if (description != null && description.length() > 60) {
			description = description.substring(0, 60) + "……";
		}
		holder.tvTeacherIntroduction.setText(teacher.getName() + "，"
				+ description);
		return convertView;
	}

	static class ViewHolder {
		ImageView ivTeacherPhoto;
		TextView tvTeacherIntroduction;
	}
}
