/*
 * Application subclass that runs one-time setup at launch and holds app-wide state that other
 * screens read and write. init stores a list size and the app version through ConfUtils,
 * configures the shared ImageLoader, records the screen size and a scale ratio in static fields,
 * then fills sSList with five tab entries. The static position, categories and countries fields
 * are written by the filter grid adapter when a cell is tapped.
 */
package com.app.android.et.bees.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.app.android.et.bees.R;
import com.app.android.et.bees.model.SsData;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class Global extends Application {
	/**
	 * Selected cell index for each filter grid, indexed by the adapter's type; only indexes 0 and
	 * 1 exist.
	 */
	public static int[] position = { 0, 0 };
	public static String categories = "全部";
	public static String countries = "全部";
	public static int screenWidth = 0, screenHeight = 0;
	/**
	 * Set in init from the display metrics; screenRatio is the scale against a 1080x1920
	 * reference.
	 */
	public static float screenDSI = 0, screenRatio = 0;

	public PopupWindow popupWindow;
	public String apiUrl = "http://api.app.example:7777";
	public String dToken = ""; // 设备的token值（/reg）
	public int loginState = 0; // 登录状态：1已登录，0未登录

	public List<SsData> sSList = new ArrayList<SsData>();
	public boolean popIsOpen = false; // popupWindow 是否打开
	public boolean clickAble = true; // Tab点击是否有效

	public boolean tabGetS = false; // 是否刷新获取s
	public int sortIndex = 0; // 发现页的排序：0按热度，1按最新，2按评分
	public String sorts = "按热度";
	public String years = "2016";
	/**
	 * Guards onCreate so init runs once per instance; init itself does not check it.
	 */
	private boolean isInit = false;

	private int[] id = new int[5];
	private String[] title = new String[5];
	
	@Override
	public void onCreate() {
		super.onCreate();
		if (! isInit) {
			init();
		}
	}

	public void init() {
		isInit = true;
		ConfUtils.setConfInt(this, "ss.size", 3, null);

		ImageLoaderConfiguration configuration;
		// Default display options: placeholders for loading, an empty URI and failure, memory and
		// disk caching, and RGB_565 decoding at two bytes per pixel. The Handler is bound to the
		// thread running init, which is the main thread when init is called from onCreate.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_default)
				.showImageForEmptyUri(R.drawable.pic_movie_default)
				.showImageOnFail(R.drawable.pic_default_error)
				.resetViewBeforeLoading(false).delayBeforeLoading(0)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.handler(new Handler()).build();

		// Caps the memory cache at 5 MB and the disk cache at 100 MB or 200 files. LIFO loads the
		// most recently requested image first, and the downloader uses a 5 s connect timeout and a
		// 20 s read timeout.
		configuration = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.memoryCacheSize(5 * 1024 * 1024)
				.discCacheSize(100 * 1024 * 1024)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheFileCount(200)
				.imageDownloader(
						new BaseImageDownloader(Global.this, 5 * 1000,
								20 * 1000)).defaultDisplayImageOptions(options)
				.writeDebugLogs().build();
		// Must run before ImageLoader is used to display images elsewhere.
		ImageLoader.getInstance().init(configuration);

		PackageManager pm = getPackageManager();
		int versionCode = 0;
		// These fallbacks are kept if the package lookup fails.
		String versionName = "1.0.0";
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			versionCode = pi.versionCode;
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		ConfUtils.setConfInt(this, "versionCode", versionCode, null);
		ConfUtils.setConfString(this, "versionName", versionName, null);

		
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) (this.getSystemService(WINDOW_SERVICE)))
				.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDSI = dm.density;
		
		// Taking the smaller of the two axis ratios makes scaled layouts fit both ways. Example:
		// 1080x2340 gives 1.0 and 1.21875, so screenRatio is 1.0; 720x1280 gives 0.667.
		float resX = (float) screenWidth / 1080;
		float resY = (float) screenHeight / 1920;
		screenRatio = Math.min(resX, resY);
		
		initTab();
	}

	public void initTab() {
		id[0] = 0;
		id[1] = 1;
		id[2] = 2;
		id[3] = 3;
		id[4] = 4;
		title[0] = "推荐";
		title[1] = "热门";
		title[2] = "电影";
		title[3] = "电视剧";
		title[4] = "娱乐";
		// Each call appends five more entries, so calling initTab again duplicates the tabs.
		for (int i = 0; i < 5; i++) {
			SsData ssData = new SsData();
			ssData.id = id[i];
			ssData.title = title[i];
			sSList.add(ssData);
		}
	}
}
