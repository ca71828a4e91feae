/*
 * Measures storage partitions in the background, then fills the storage screen's bars and labels.
 * The background step only calls StorageInfo's measure methods, which store results that
 * updateViews reads back through getPaths and getSizes on the UI thread. Each getSizes row holds a
 * total in column 0 and a free amount in column 2; column 1 is passed along to buildSizeText. Rows
 * 0 to 5 feed the internal, SD card, SD ext, system, cache and extra external card sections.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.StorageInfo;

public class StorageInfoTask extends AsyncTask
{

	final StorageInfo activity;

	public StorageInfoTask(final StorageInfo activity)
	{

		super();

		this.activity = activity;
	}

	@Override
	protected Object doInBackground(final Object[] params)
	{

		// execute must pass a Context array, or this cast fails.
		return this.loadStorageInfo((Context[]) params);
	}

	@Override
	public void onPostExecute(final Object result)
	{

		this.updateViews((String) result);
	}

	@Override
	public void onPreExecute()
	{

		super.onPreExecute();
	}

	protected String loadStorageInfo(final Context... params)
	{

		// The data partition, root partition and download cache are always measured; the others
		// only when their storage is present.
		StorageInfo.measureDataPartition(this.activity);

		if (StorageInfo.isExternalStorageMounted())
		{

			StorageInfo.measureExternalStorageFor(this.activity);
		}

		// Only the first external mount point is measured, even when several come back; an empty
		// array skips this step.
		final String[] ext3paths = CommonHelper.getExternalMountPoints();

		if (ext3paths.length > 0)
		{
			StorageInfo.measurePathFor(this.activity, ext3paths[0]);
		}

		// Measured only when the SD ext partition is mounted.
		if (Link2SD.sdExtMounted)
		{

			StorageInfo.measureLinkTargetFor(this.activity);
		}

		StorageInfo.measureRootPartitionFor(this.activity);
		StorageInfo.measureDownloadCacheFor(this.activity);

		// Results live in StorageInfo, so nothing is returned.
		return null;
	}

	/**
	 * Runs on the UI thread from onPostExecute and reads back the values stored by the background
	 * step.
	 */
	public void updateViews(final String result)
	{

		super.onPostExecute(result);

		// Turns off the indeterminate spinner through both the platform call and the
		// support-library call.
		this.activity.setProgressBarIndeterminateVisibility(false);
		this.activity.setSupportProgressBarIndeterminateVisibility(false);

		final ProgressBar progressPhoneBar = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarPhone);
		final TextView textPhone = (TextView) this.activity.findViewById(R.id.miaposi_textPhoneStorage);
		final TextView textMountData = (TextView) this.activity.findViewById(R.id.miaposi_textMountData);
		// Mount path labels are set for every row, even when that row's total is zero.
		textMountData.setText(StorageInfo.getPaths()[0]);

		final ProgressBar progressSDBar = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarSDCard);
		final TextView textSD = (TextView) this.activity.findViewById(R.id.miaposi_textSDCardStorage);
		final TextView textMountSD = (TextView) this.activity.findViewById(R.id.miaposi_textMountSD);
		textMountSD.setText(StorageInfo.getPaths()[1]);

		final ProgressBar progressExt2SDBar = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarSDCardext2);
		final TextView textSDExt2 = (TextView) this.activity.findViewById(R.id.miaposi_textSDCardext2Storage);
		final TextView textMountExt2SD = (TextView) this.activity.findViewById(R.id.miaposi_textMountSDExt);
		textMountExt2SD.setText(StorageInfo.getPaths()[2]);

		final ProgressBar progressSystemBar = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarSystem);
		final TextView textSystem = (TextView) this.activity.findViewById(R.id.miaposi_textSystemStorage);
		final TextView textMountSystem = (TextView) this.activity.findViewById(R.id.miaposi_textMountSystem);
		textMountSystem.setText(StorageInfo.getPaths()[3]);

		final ProgressBar progressCacheBar = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarCache);
		final TextView textCache = (TextView) this.activity.findViewById(R.id.miaposi_textCacheStorage);
		final TextView textMountCache = (TextView) this.activity.findViewById(R.id.miaposi_textMountCache);
		textMountCache.setText(StorageInfo.getPaths()[4]);

		// A zero total skips the row, which avoids a division by zero, and blanks its size text.
		if (StorageInfo.getSizes()[0][0] > 0)
		{

			// The free percent is free times 100 over total, truncated. Free 1999 of total 8000
			// gives 199900 / 8000 = 24, and the bar then shows 76.
			final int phoneAvailablePCT = (int) (StorageInfo.getSizes()[0][2] * 100 / StorageInfo.getSizes()[0][0]);
			// The section title becomes the internal label followed by the free percent and the
			// free word in parentheses.
			StorageInfo.getPhoneView(this.activity).setText(this.activity.getResources().getString(R.string.miaposi_internal) + " (" + phoneAvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			// The bar shows the used share, which is the complement of the free percent.
			progressPhoneBar.setProgress(100 - phoneAvailablePCT);
			textPhone.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[0][0], StorageInfo.getSizes()[0][1], StorageInfo.getSizes()[0][2]));

		}
		else
		{

			textPhone.setText("");
		}

		if (StorageInfo.getSizes()[1][0] > 0)
		{

			final int sdcardAvailablePCT = (int) (StorageInfo.getSizes()[1][2] * 100 / StorageInfo.getSizes()[1][0]);
			StorageInfo.getSdCardView(this.activity).setText(this.activity.getResources().getString(R.string.miaposi_sdcard) + " (" + sdcardAvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			progressSDBar.setProgress(100 - sdcardAvailablePCT);
			textSD.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[1][0], StorageInfo.getSizes()[1][1], StorageInfo.getSizes()[1][2]));

		}
		else
		{

			// With no size, the SD card text shows the platform's external storage state string
			// instead.
			textSD.setText(Environment.getExternalStorageState());
		}

		// This is the only place the extra external card section is made visible, when row 5 has a
		// non-zero total. Otherwise its views keep whatever visibility the layout gave them.
		if (StorageInfo.getSizes()[5][0] > 0)
		{

			final int ext3sdcardAvailablePCT = (int) (StorageInfo.getSizes()[5][2] * 100 / StorageInfo.getSizes()[5][0]);
			final TextView extsd_title = (TextView) this.activity.findViewById(R.id.miaposi_textExtSDCard);
			final ProgressBar progressBarextSD = (ProgressBar) this.activity.findViewById(R.id.miaposi_ProgressBarExtSDCard);
			final TextView textExtSD = (TextView) this.activity.findViewById(R.id.miaposi_textExtSDCardStorage);
			final TextView textMountExtSD = (TextView) this.activity.findViewById(R.id.miaposi_textMountExtSD);
			final View sepExtSD = this.activity.findViewById(R.id.miaposi_sepExtSDCard);

			extsd_title.setVisibility(View.VISIBLE);
			progressBarextSD.setVisibility(View.VISIBLE);
			textExtSD.setVisibility(View.VISIBLE);
			textMountExtSD.setVisibility(View.VISIBLE);
			sepExtSD.setVisibility(View.VISIBLE);

			extsd_title.setText("");
			textMountExtSD.setText(StorageInfo.getPaths()[5]);
			extsd_title.setText("" + ext3sdcardAvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			progressBarextSD.setProgress(100 - ext3sdcardAvailablePCT);
			textExtSD.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[5][0], StorageInfo.getSizes()[5][1], StorageInfo.getSizes()[5][2]));
		}

		// Chooses the SD ext text. It shows sizes when a total was measured. Otherwise it shows
		// not found when no SD ext exists, not mounted when one exists but is unmounted, and a
		// blank when it is mounted but measured no total.
		if (StorageInfo.getSizes()[2][0] > 0)
		{

			final int sdcardExt2AvailablePCT = (int) (StorageInfo.getSizes()[2][2] * 100 / StorageInfo.getSizes()[2][0]);
			StorageInfo.getSdCardExt2View(this.activity).setText(this.activity.getResources().getString(R.string.miaposi_sdcard_ext) + " (" + sdcardExt2AvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			progressExt2SDBar.setProgress(100 - sdcardExt2AvailablePCT);
			textSDExt2.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[2][0], StorageInfo.getSizes()[2][1], StorageInfo.getSizes()[2][2]));

		}
		else if (!Link2SD.hasSdExt)
		{

			textSDExt2.setText(R.string.miaposi_notfound);

		}
		else if (!Link2SD.sdExtMounted)
		{

			textSDExt2.setText(R.string.miaposi_notmounted);

		}
		else
		{

			textSDExt2.setText("");
		}

		// The system row follows the same percent and fallback rules as the internal row.
		if (StorageInfo.getSizes()[3][0] > 0)
		{

			final int systemAvailablePCT = (int) (StorageInfo.getSizes()[3][2] * 100 / StorageInfo.getSizes()[3][0]);
			StorageInfo.getSystemView(this.activity).setText(this.activity.getResources().getString(R.string.miaposi_filter_system) + " (" + systemAvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			progressSystemBar.setProgress(100 - systemAvailablePCT);
			textSystem.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[3][0], StorageInfo.getSizes()[3][1], StorageInfo.getSizes()[3][2]));

		}
		else
		{

			textSystem.setText("");
		}

		// The cache row works the same way; a zero total just blanks its size text.
		if (StorageInfo.getSizes()[4][0] > 0)
		{

			final int cacheAvailablePCT = (int) (StorageInfo.getSizes()[4][2] * 100 / StorageInfo.getSizes()[4][0]);
			StorageInfo.getCacheView(this.activity).setText(this.activity.getResources().getString(R.string.miaposi_cache) + " (" + cacheAvailablePCT + "% " + this.activity.getResources().getString(R.string.miaposi_free) + ")");
			progressCacheBar.setProgress(100 - cacheAvailablePCT);
			textCache.setText(StorageInfo.buildSizeText(this.activity, StorageInfo.getSizes()[4][0], StorageInfo.getSizes()[4][1], StorageInfo.getSizes()[4][2]));

		}
		else
		{

			textCache.setText("");
		}
	}
}
