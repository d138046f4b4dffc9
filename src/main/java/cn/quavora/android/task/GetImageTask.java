/*
 * Loads a bitmap from an image URL in the background. It then stores the bitmap in an optional
 * shared cache and shows it in the given ImageView, unless that view has since been tagged with a
 * different URL.
 */
package cn.quavora.android.task;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import cn.quavora.android.utils.ImageUtil;

import java.util.HashMap;

public class GetImageTask extends AsyncTask<Object, Void, Bitmap> {
	private HashMap<String, Bitmap> bitmaps;
	private ImageView iv;
	private String imageUrl;

	@Override
	protected Bitmap doInBackground(Object... params) {
		Log.d("imageTask", "---" + params[1] + "---");
		iv = (ImageView) params[0];
		imageUrl = (String) params[1];
		Bitmap bitmap = ImageUtil.getBitmapWithImageUrl(imageUrl);

		if (params.length > 2) {
			bitmaps = (HashMap<String, Bitmap>) params[2];
		}
		return bitmap;
	}

	protected void onPostExecute(Bitmap result) {
		// 按图片地址缓存，与下载完成的先后和行的位置无关
		if (bitmaps != null && result != null) {
			bitmaps.put(imageUrl, result);
		}
		// 视图标记的是别的图片地址时，它已复用给了另一行
		if (result != null && (iv.getTag() == null || iv.getTag().equals(imageUrl))) {
			this.iv.setImageBitmap(result);
		}
	}
}
