/*
 * Downloads, downsizes, compresses and saves bitmaps, and builds head image addresses.
 * getBitmapByResizingImage and getQualityByCompressingImage prepare a bitmap and its quality, and
 * getFileFromBitmap then writes it as a JPEG at that quality.
 */
package cn.quavora.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具类
 */
public class ImageUtil {
	/** 用户头像小图的地址前缀 */
	private static final String HEAD_IMAGE_URL = "http://pic.school-media.example/upload/head/";

	/**
	 * 下载网络图片，失败时返回null
	 */
	public static Bitmap getBitmapWithImageUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			InputStream is = conn.getInputStream();
			try {
				// A response that is not an image gives null from decodeStream. Network failures
				// are caught below and also give null.
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取图片文件，并按比例缩小到给定的宽高之内
	 */
	public static Bitmap getBitmapByResizingImage(String filePath, float maxW, float maxH) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		int sample = 1;
		// The first pass reads only the size. Example: fitting 4000x3000 into 800x600, 4000/2 and
		// 4000/4 still reach 800, but 4000/8 = 500 and 3000/8 = 375 do not. So sample is 4, and
		// the decode is about 1000x750.
		while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(filePath, opts);
		if (bm == null) {
			return null;
		}
		// Continuing the example, min(0.8, 0.8) = 0.8 gives 800x600. At a scale of 1 or more, the
		// sampled bitmap is returned as it is. Each side is kept at 1 pixel or more.
		float scale = Math.min(maxW / bm.getWidth(), maxH / bm.getHeight());
		if (scale >= 1) {
			return bm;
		}
		return Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * scale)),
				Math.max(1, (int) (bm.getHeight() * scale)), true);
	}

	/**
	 * 求JPEG压缩质量：从100起每次降10，直到压缩后不超过maxKb千字节（最低10）
	 */
	public static int getQualityByCompressingImage(Bitmap bm, int maxKb) {
		int quality = 100;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Example with maxKb 100: the limit is 102400 bytes. 150 KB at quality 100 and 120 KB at
		// 90 continue; 95 KB at 80 stops and returns 80. Quality 10 is returned even if the image
		// is still too large.
		while (baos.size() > maxKb * 1024 && quality > 10) {
			quality -= 10;
			baos.reset();
			bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		return quality;
	}

	/**
	 * 把图片按质量压缩为JPEG文件：目录dirPath下的name.jpg
	 */
	public static File getFileFromBitmap(String dirPath, String name, Bitmap bm, int quality)
			throws IOException {
		File dir = new File(dirPath);
		// The result is ignored. If the directory cannot be made, opening the stream below throws
		// instead.
		dir.mkdirs();
		File file = new File(dir, name + ".jpg");
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		} finally {
			fos.close();
		}
		return file;
	}

	/**
	 * 用户头像小图的地址
	 */
	public static String getSmallHeadImageURLByUid(int uid) {
		// For uid 7, the result is the prefix followed by 7_s.jpg.
		return HEAD_IMAGE_URL + uid + "_s.jpg";
	}
}
