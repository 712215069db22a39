/*
 * Writes a bitmap to a path as JPEG at quality 90. It throws IOException for a null bitmap or a
 * failed compression, and it closes the stream once opened.
 */
package com.app.android.et.bees.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImgUtils {
	// 保存为JPEG文件
	public static void SaveImgBitmap(Bitmap bmp, String path) throws IOException {
		if (bmp == null) throw new IOException("no bitmap");
		FileOutputStream out = new FileOutputStream(path);
		try {
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("compress failed");
		} finally {
			out.close();
		}
	}
}
