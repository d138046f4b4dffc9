package cn.quavora.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import cn.quavora.android.utils.ImageUtil;

import java.util.ArrayList;

public class GetImageTask extends AsyncTask<Object, Void, Bitmap> {
	private ArrayList<Bitmap> bitmapList;
	private ImageView iv;

	@Override
	protected Bitmap doInBackground(Object... params) {
		Log.d("imageTask", "---" + ((String) params[1]) + "---");
		Bitmap bitmap = null;
		iv = (ImageView) params[0];
		String imageUrl = (String) params[1];
		bitmap = ImageUtil.getBitmapWithImageUrl(imageUrl);

		if (params.length > 2) {
			bitmapList = (ArrayList<Bitmap>) params[2];
			bitmapList.add(bitmap);
		}
		return bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			this.iv.setImageBitmap(result);
		}
	}
}
