/*
 * Copies an input stream into a file in 8 KB chunks and closes both streams afterwards.
 */
package cn.quavora.android.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件工具类
 */
public class FileUtil {

	/**
	 * 把输入流写入文件，写完后关闭两端
	 */
	public static void writeInputStreamToFile(InputStream is, File file) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = is.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Only a failure to open the file reaches the caller; read and write errors are
			// printed and the method returns normally.
			try {
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
