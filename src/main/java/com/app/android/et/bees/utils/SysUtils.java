package com.app.android.et.bees.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.app.android.et.bees.SplashActivity;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class SysUtils {

	// 安装后生成一次，保存在配置里
	public static String getUUID(Context context) {
		String id = ConfUtils.getConfString(context, "uuid", null, null);
		if (StringUtils.isNullOrEmpty(id)) {
			id = UUID.randomUUID().toString();
			ConfUtils.setConfString(context, "uuid", id, null);
		}
		return id;
	}

	// 32位小写md5
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static boolean isPhoneNum(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	public static String LongToDate(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	public static String LongToDateX(long seconds) {
		return new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	// 今天0点的秒数
	public static long getTimesmorning() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis() / 1000;
	}

	// 缩放后横竖两次均值模糊
	public static Bitmap fastblur(Bitmap src, float scale, int radius) {
		if (src == null) return null;
		int w = Math.max(1, Math.round(src.getWidth() * scale)), h = Math.max(1, Math.round(src.getHeight() * scale));
		Bitmap out = Bitmap.createScaledBitmap(src, w, h, false).copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) return out;
		int[] a = new int[w * h], b = new int[w * h];
		out.getPixels(a, 0, w, 0, 0, w, h);
		blurPass(a, b, w, h, radius, true);
		blurPass(b, a, w, h, radius, false);
		out.setPixels(a, 0, w, 0, 0, w, h);
		return out;
	}

	private static void blurPass(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w, len = horizontal ? w : h, step = horizontal ? 1 : w, d = 2 * r + 1;
		int[] sum = new int[4];
		for (int l = 0; l < lines; l++) {
			int base = horizontal ? l * w : l;
			sum[0] = sum[1] = sum[2] = sum[3] = 0;
			for (int i = -r; i <= r; i++) {
				int p = src[base + Math.min(Math.max(i, 0), len - 1) * step];
				for (int c = 0; c < 4; c++) sum[c] += (p >> (c << 3)) & 255;
			}
			for (int i = 0; i < len; i++) {
				int v = 0;
				for (int c = 0; c < 4; c++) v |= (sum[c] / d) << (c << 3);
				dst[base + i * step] = v;
				int pOut = src[base + Math.max(i - r, 0) * step], pIn = src[base + Math.min(i + r + 1, len - 1) * step];
				for (int c = 0; c < 4; c++) sum[c] += ((pIn >> (c << 3)) & 255) - ((pOut >> (c << 3)) & 255);
			}
		}
	}

	// 头像文件目录
	public static String GetAppImgDir() {
		File dir = new File(Environment.getExternalStorageDirectory(), "bees/img");
		if (!dir.exists()) dir.mkdirs();
		return dir.getPath();
	}

	public static void ShowMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// 桌面快捷方式
	public static void createShortCut(Context context) {
		Intent launch = new Intent(context, SplashActivity.class);
		launch.setAction(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent sc = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		sc.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		sc.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		sc.putExtra("duplicate", false);
		int icon = context.getApplicationInfo().icon;
		if (icon != 0)
			sc.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, icon));
		context.sendBroadcast(sc);
	}
}
