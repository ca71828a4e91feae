/*
 * Activity that shows total, used and free space for several storage areas. Each measure method
 * runs StatFs on one directory and writes its path into paths[i] and its byte counts into sizes[i]
 * as total, used and free. If anything throws, the method sets only the total to 0. onCreate sets
 * up the labels and a spinner and hands the activity to StorageInfoTask, which reaches the private
 * methods and views through the static wrappers. Both arrays are static, so every instance shares
 * them and each measurement overwrites the values from earlier runs.
 */
package com.norsavo.Link2SD;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;

import unnamed.StorageInfoTask;

public class StorageInfo extends SherlockActivity {
	// 0- /data, 1- ext sd card, 2- link2sd target, 3- /system 4 - /cache, 5 - given path
	private static long[][] sizes = new long[6][3];
	/**
	 * Filled in step with sizes, by row index; a row whose measurement failed keeps its earlier
	 * path or null.
	 */
	private static String[] paths = new String[6];
	
	private TextView phoneView;
	private TextView sdCardView;
	private TextView systemView;
	private TextView cacheView;
	private TextView sdCardExt2View;
	
	/**
	 * Produces "<total>: A <used>: B <free>: C", with the labels from resources and each size
	 * turned into a readable unit by Formatter. It returns the builder so callers can append more.
	 */
	private StringBuilder buildSizeText(final long total, final long used, final long free) {
		final StringBuilder text = new StringBuilder(getResources().getString(R.string.miaposi_total)).append(": ");
		text.append(Formatter.formatFileSize(this, total));
		text.append(" ").append(getResources().getString(R.string.miaposi_used)).append(": ");
		text.append(Formatter.formatFileSize(this, used));
		text.append(" ").append(getResources().getString(R.string.miaposi_free)).append(": ");
		text.append(Formatter.formatFileSize(this, free));
		return text;
	}
	
	private void loadStorageSizes() {
		// Measuring and display are left to StorageInfoTask, which receives this activity both in
		// its constructor and as its execute argument.
		new StorageInfoTask(this).execute(new Context[]{this});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		CommonHelper.applyLocale(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(CommonHelper.getThemeStyle(this));
		// Must come before super.onCreate and setContentView; the cast picks the long overload
		// that ActionBarSherlock's activity provides.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miaposi_storage);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.miaposi_storage_menu));
		phoneView = (TextView) findViewById(R.id.miaposi_textPhone);
		sdCardView = (TextView) findViewById(R.id.miaposi_textSDCard);
		sdCardExt2View = (TextView) findViewById(R.id.miaposi_textSDCardext2);
		systemView = (TextView) findViewById(R.id.miaposi_textSystem);
		cacheView = (TextView) findViewById(R.id.miaposi_textCache);
		// Only the heading text is set here; systemView gets none until the measurements are
		// shown.
		phoneView.setText(getResources().getString(R.string.miaposi_internal));
		sdCardView.setText(getResources().getString(R.string.miaposi_sdcard));
		sdCardExt2View.setText(getResources().getString(R.string.miaposi_sdcard_ext));
		cacheView.setText(getResources().getString(R.string.miaposi_cache));
		// Both the platform spinner and ActionBarSherlock's spinner are switched on before loading
		// starts.
		setProgressBarIndeterminateVisibility(true);
		setSupportProgressBarIndeterminateVisibility(true);
		loadStorageSizes();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The action bar's home button, enabled as "up" above, simply closes this screen.
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * The static wrappers give StorageInfoTask access to private members and to the shared arrays.
	 */
	public static StringBuilder buildSizeText(final StorageInfo storageInfo, final long total, final long used, final long free) {
		return storageInfo.buildSizeText(total, used, free);
	}
	
	public static TextView getCacheView(final StorageInfo storageInfo) {
		return storageInfo.cacheView;
	}
	
	public static void measureDownloadCacheFor(final StorageInfo storageInfo) {
		storageInfo.measureDownloadCache();
	}
	
	public static void measureRootPartitionFor(final StorageInfo storageInfo) {
		storageInfo.measureRootPartition();
	}
	
	public static String[] getPaths() {
		return paths;
	}
	
	public static void measureExternalStorageFor(final StorageInfo storageInfo) {
		storageInfo.measureExternalStorage();
	}

	public static TextView getPhoneView(final StorageInfo storageInfo) {
		return storageInfo.phoneView;
	}

	public static boolean isExternalStorageMounted() {
		// Only the exact MEDIA_MOUNTED state counts, so read-only media returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static TextView getSystemView(final StorageInfo storageInfo) {
		return storageInfo.systemView;
	}

	public static TextView getSdCardView(final StorageInfo storageInfo) {
		return storageInfo.sdCardView;
	}

	public static TextView getSdCardExt2View(final StorageInfo storageInfo) {
		return storageInfo.sdCardExt2View;
	}
	
	public static long[][] getSizes() {
		return sizes;
	}

	public static void measurePathFor(final StorageInfo storageInfo, final String path) {
		storageInfo.measurePath(path);
	}

	public static void measureLinkTargetFor(final StorageInfo storageInfo) {
		storageInfo.measureLinkTarget();
	}

	public static void measureDataPartition(final StorageInfo storageInfo) {
		storageInfo.measureDataPartitionSizes();
	}
	
	private void measureExternalStorage() {
		try {
			final File sdcard = Environment.getExternalStorageDirectory();
			final StatFs stat = new StatFs(sdcard.getPath());
			final long blockSize = stat.getBlockSize();
			// blockSize is a long, so each product is computed in long arithmetic. With blocks of
			// 4096 bytes, 1000 blocks and 250 available, the total is 4,096,000, free is 1,024,000
			// and used is 3,072,000.
			paths[1] = sdcard.toString();
			sizes[1][0] = stat.getBlockCount() * blockSize;
			sizes[1][2] = stat.getAvailableBlocks() * blockSize;
			sizes[1][1] = sizes[1][0] - sizes[1][2];
		} catch (final Exception e) {
			// A failure, such as StatFs rejecting the path, sets the total to 0 and leaves
			// paths[1] as it was.
			sizes[1][0] = 0;
		}
	}
	
	/**
	 * Row 5 measures whatever path the caller supplies; a path that StatFs cannot read falls into
	 * the catch and sets only the total to 0.
	 */
	private void measurePath(final String path) {
		try {
			final File file = new File(path);
			final StatFs stat = new StatFs(file.getPath());
			final long blockSize = stat.getBlockSize();
			paths[5] = file.toString();
			sizes[5][0] = stat.getBlockCount() * blockSize;
			sizes[5][2] = stat.getAvailableBlocks() * blockSize;
			sizes[5][1] = sizes[5][0] - sizes[5][2];
		} catch (final Exception e) {
			sizes[5][0] = 0;
		}
	}
	
	private void measureLinkTarget() {
		try {
			// A null Link2SD.sdExtPath makes new File throw a NullPointerException, which the
			// catch turns into a total of 0.
			final File file = new File(Link2SD.sdExtPath);
			final StatFs stat = new StatFs(file.getPath());
			final long blockSize = stat.getBlockSize();
			paths[2] = Link2SD.sdExtPath;
			sizes[2][0] = stat.getBlockCount() * blockSize;
			sizes[2][2] = stat.getAvailableBlocks() * blockSize;
			sizes[2][1] = sizes[2][0] - sizes[2][2];
		} catch (final Exception e) {
			sizes[2][0] = 0;
		}
	}


	private void measureDataPartitionSizes() {
		try {
			final File data = Environment.getDataDirectory();
			final StatFs stat = new StatFs(data.getPath());
			final long blockSize = stat.getBlockSize();
			paths[0] = data.toString();
			sizes[0][0] = stat.getBlockCount() * blockSize;
			sizes[0][2] = stat.getAvailableBlocks() * blockSize;
			sizes[0][1] = sizes[0][0] - sizes[0][2];
		} catch (final Exception e) {
			sizes[0][0] = 0;
		}
	}
	
	private void measureRootPartition() {
		try {
			final File root = Environment.getRootDirectory();
			final StatFs stat = new StatFs(root.getPath());
			final long blockSize = stat.getBlockSize();
			paths[3] = root.toString();
			sizes[3][0] = stat.getBlockCount() * blockSize;
			sizes[3][2] = stat.getAvailableBlocks() * blockSize;
			sizes[3][1] = sizes[3][0] - sizes[3][2];
		} catch (final Exception e) {
			// Unlike the other measure methods, the root and cache ones also print the stack trace
			// before setting the total to 0.
			e.printStackTrace();
			sizes[3][0] = 0;
		}
	}
	
	private void measureDownloadCache() {
		try {
			final File cache = Environment.getDownloadCacheDirectory();
			final StatFs stat = new StatFs(cache.getPath());
			final long blockSize = stat.getBlockSize();
			paths[4] = cache.toString();
			sizes[4][0] = stat.getBlockCount() * blockSize;
			sizes[4][2] = stat.getAvailableBlocks() * blockSize;
			sizes[4][1] = sizes[4][0] - sizes[4][2];
		} catch (final Exception e) {
			e.printStackTrace();
			sizes[4][0] = 0;
		}
	}
	
}
