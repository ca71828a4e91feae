/*
 * Shows one installed package's details and offers actions on it. onCreate takes the entry
 * selected in the Link2SD list, refreshes it from the package manager, builds an AppLinkManager
 * and calls populateViews, which fills the name tags, paths, sizes and alerts and wires the link,
 * unlink, move and actions buttons. The actions button opens a context menu built from the app's
 * system, protected, frozen, updated and odex state; onContextItemSelected dispatches its items by
 * string resource id. onRestart repeats the refresh and redraw, and closes the screen when the
 * package is gone or Link2SD.finishDetails was set meanwhile.
 */
package com.norsavo.Link2SD;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.Formatter;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AppCacheManager;
import unnamed.AppHandler;
import unnamed.AppLinkManager;
import unnamed.ContextMenuClickListener;
import unnamed.LinkClickListener;
import unnamed.PackageEntry;
import unnamed.MoveClickListener;
import unnamed.UnlinkClickListener;

/**
 * Activity that shows application details and provides app related actions.
 */
public class App extends SherlockActivity {

	/**
	 * Set to this activity's AppHandler in onCreate; being static, it holds whichever instance was
	 * created last.
	 */
	public static Handler handler = null;
	/**
	 * Shared by every instance and taken from Link2SD.selectedEntry in onCreate. populateViews and
	 * the menu handlers assume it is non-null and already refreshed.
	 */
	private static PackageEntry appInfo = null;
	/**
	 * Returns the inner PackageEntry object
	 */
	public static PackageEntry getAppInfo() {
		// Null until some App instance has run onCreate.
		return appInfo;
	}
	/**
	 * Repopulates the views of the given activity.
	 */
	public static void updateViews(App app) {
		// Touches views, so it has to run on the UI thread.
		app.populateViews();
	}
	/**
	 * Performs app actions such as freezing and converting.
	 */
	private AppLinkManager appActions;
	/**
	 * Built with this activity so its messages reach this instance; onCreate publishes it through
	 * the static handler.
	 */
	private final AppHandler uiHandler = new AppHandler(this);

	/**
	 * Populates the texts and images with the current application information.
	 */
	private void populateViews() {
		TextView appname = (TextView) findViewById(R.id.miaposi_TextAppName);
		TextView version = (TextView) findViewById(R.id.miaposi_TextVersion);
		TextView link = (TextView) findViewById(R.id.miaposi_TextLink);
		TextView file = (TextView) findViewById(R.id.miaposi_TextFile);
		TextView msg = (TextView) findViewById(R.id.miaposi_TextMsg);
		TextView symlink = (TextView) findViewById(R.id.miaposi_symlinkLabel);
		TextView size = (TextView) findViewById(R.id.miaposi_TextSize);
		TextView sizeLabel = (TextView) findViewById(R.id.miaposi_TextSizeLabel);
		TableLayout tablelayoutmovable = (TableLayout) findViewById(R.id.miaposi_tablelayoutmovable);
		Button btnDelLink = (Button) findViewById(R.id.miaposi_ButtonRemoveLink);
		Button btnCreateLink = (Button) findViewById(R.id.miaposi_ButtonCreateLink);
		Button btnActions = (Button) findViewById(R.id.miaposi_ButtonActions);
		// Runs on every repopulation; the menu items themselves are built anew by
		// onCreateContextMenu each time the menu opens.
		registerForContextMenu(btnActions);
		Button btnMove = (Button) findViewById(R.id.miaposi_ButtonMove);
		// The button shows again when a repopulated app is no longer a system app.
		if (!CommonHelper.isApp2SdSupported() || appInfo.isSystemApp) {
			btnMove.setVisibility(View.GONE);
		} else {
			btnMove.setVisibility(View.VISIBLE);
		}
		int frozenColor, updatedColor;
		// Choose appropriate text colors for light and dark themes
		if (Link2SD.isLightTheme) {
			frozenColor = getResources().getColor(R.color.frozen_light);
			updatedColor = getResources().getColor(R.color.updated_light);
		} else {
			frozenColor = getResources().getColor(R.color.frozen_dark);
			updatedColor = getResources().getColor(R.color.updated_dark);
		}
		// Tags are appended in a fixed order: frozen, updated, Odex, encrypted, reboot; a
		// disabled, updated app gets the frozen tag followed by the updated one.
		String html = "";
		// Append app state (frozen, updated) to the textview
		if (!appInfo.isEnabled) {
			html += "<font color='" + frozenColor + "'>" + 
					" -" + getResources().getString(R.string.miaposi_frozen) + "-</font>";
		}
		if (appInfo.isUpdated) {
			html += "<font color='" + updatedColor + "'>" + 
					" -" + getResources().getString(R.string.miaposi_updated) + "-</font>";
		}
		if (appInfo.odexSize > 0) {
			html += "<font color='" + updatedColor + "'>" + 
					" -" + "Odex" + "-</font>";
		}
		if (appInfo.isEncrypted) {
			html += "<font color='" + getResources().getColor(R.color.encrypted) + "'>" + 
					" -" + getResources().getString(R.string.miaposi_encrypted) + "-</font>";
		}
		// A zero apkSize adds the reboot tag in the warning color.
		if (appInfo.apkSize == 0) {
			html += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
					" -" + getResources().getString(R.string.miaposi_reboot) + "-</font>";
		}
		appname.setText(Html.fromHtml(appInfo.displayName + html));
		version.setText(getResources().getString(R.string.miaposi_about_version) + " " + appInfo.packageInfo.versionName);
		// Both link buttons are re-enabled on every call so an earlier disabled state does not
		// carry over; each alert branch below disables them again.
		btnCreateLink.setEnabled(true);
		btnDelLink.setEnabled(true);
		// Show a warning message if running on a system app or device hasn't an external partition
		String alert = "";
		int txtRes = 0;
		String linkText = "";
		String txtAlert = getResources().getString(R.string.miaposi_symlink);
		// System apps get only the system alert; the partition, root and mount checks below run
		// for user apps alone.
		if (appInfo.isSystemApp) {
			btnCreateLink.setEnabled(false);
			btnDelLink.setEnabled(false);
			alert = getResources().getString(R.string.miaposi_system_app_alert);
			txtAlert += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
					" - " + getResources().getString(R.string.miaposi_system_app) + " -</font>";
		} else {
			// An encrypted app that is not on SD still gets the move-to-phone label, but no link
			// text or color.
			if (appInfo.isOnSdCard || appInfo.isEncrypted) {
				if (appInfo.isOnSdCard) {
					linkText = getResources().getString(R.string.miaposi_onSD);
					txtRes = R.color.onSD;
				}
				btnMove.setText(R.string.miaposi_movetophone);
			} else {
				btnMove.setText(R.string.miaposi_movetoSD);
			}
			// Checked after the SD case, so a linked app shows the linked text and color instead
			// of the on-SD ones.
			if (appInfo.isLinked()) {
				linkText = getResources().getString(R.string.miaposi_linked);
				txtRes = R.color.linked;
			}
			// Show alerts
			if (!Link2SD.hasSdExt) {
				btnCreateLink.setEnabled(false);
				btnDelLink.setEnabled(false);
				// The alert writes line breaks as [br]; the square brackets become angle brackets
				// before the message is rendered as HTML.
				alert = "/dev/block/" + Link2SD.blockDevicePath + ": device not found[br][br]" + 
						getResources().getString(R.string.miaposi_ext_alert);
				txtAlert += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
						" - " + getResources().getString(R.string.miaposi_ext_alert_title) + " -</font>";
			} else if (!Link2SD.rootAccess) {
				btnCreateLink.setEnabled(false);
				btnDelLink.setEnabled(false);
				alert = getResources().getString(R.string.miaposi_root_alert);
				txtAlert += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
						" - " + getResources().getString(R.string.miaposi_root_access) + " -</font>";
			} else if (Link2SD.mountScriptsCreated) {
				btnCreateLink.setEnabled(false);
				btnDelLink.setEnabled(false);
				alert = getResources().getString(R.string.miaposi_mount_script_created_text);
				txtAlert += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
						" - " + getResources().getString(R.string.miaposi_mount_script_created) + " -</font>";
			} else if (!Link2SD.sdExtMounted) {
				btnCreateLink.setEnabled(false);
				btnDelLink.setEnabled(false);
				alert = getResources().getString(R.string.miaposi_mount_fail);
				txtAlert += "<font color='" + getResources().getColor(R.color.warning) + "'>" + 
						" - " + getResources().getString(R.string.miaposi_notmounted) + " -</font>";
			}
		}
		link.setText(linkText);
		// txtRes stays 0 when the app is neither on SD nor linked; then no color is set and the
		// label keeps the one it already had.
		if (txtRes > 0) {
			link.setTextColor(getResources().getColor(txtRes));
		}
		// Build file paths string
		String filestext = "<b>Apk" + (appInfo.apkLinked ? "->" : "") + ": </b>" + 
		appInfo.packageInfo.applicationInfo.sourceDir;
		// An arrow after a label marks that part as linked; a linked apk and dex show as "Apk->:"
		// and "Dex->:".
		filestext += "<br><b>Dex" + (appInfo.dexLinked ? "->" : "") + ": </b>" + appInfo.dexPath;
		filestext += "<br>";
		if (appInfo.odexSize > 0)
			filestext += "<b>Odex:</b>" + appInfo.odexPath + "<br>";
		// Only the first library path is listed.
		if (appInfo.libPaths != null)
			filestext += "<b>Lib" + (appInfo.libLinked ? "->" : "") + ": </b>" + appInfo.libPaths[0] + "<br>";
		filestext += "<b>" + getResources().getString(R.string.miaposi_data) + ":</b> " + 
				appInfo.packageInfo.applicationInfo.dataDir + "<br>";
		if (appInfo.externalDataSize > 0)
			filestext += "<b>" + getResources().getString(R.string.miaposi_data) + " (SD):</b> " + 
			appInfo.externalDataPath + "<br>";
		if (appInfo.externalObbSize > 0)
			filestext += "<b>Obb:</b> " + 
			appInfo.obbPath + "<br>";
		if (appInfo.externalCacheSize > 0) {
			// Derive the app's external cache path from this app's own one
			filestext += "<b>" + getResources().getString(R.string.miaposi_cache) + " (SD):</b> " + 
					getExternalCacheDir().toString().replace(getPackageName(), 
							appInfo.packageInfo.applicationInfo.packageName) + "<br>";
		}
		// lastModified is read as epoch milliseconds and formatted with a fixed pattern in the US
		// locale, so the digits and layout do not change with the device language.
		filestext += "<b>" + getResources().getString(R.string.miaposi_date) + ":</b> " + 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(appInfo.lastModified));
		file.setText(Html.fromHtml(filestext));
		// Every [ and ] in the alert is replaced, including any in resource strings, so bracketed
		// tags there also become HTML.
		String msgText = alert.replace("[", "<");
		msgText = msgText.replace("]", ">");
		msg.setText(Html.fromHtml(msgText));
		TextView filestextlabel = (TextView) findViewById(R.id.miaposi_TextFilesLabel);
		filestextlabel.setText(getResources().getString(R.string.miaposi_files) + " " + 
				getResources().getString(R.string.miaposi_files_legend));
		// The heading shows getTotalSize; the lines below break sizes down by part, with the
		// application line summing apk, dex and lib.
		sizeLabel.setText(getResources().getString(R.string.miaposi_size) + " " + 
				Formatter.formatFileSize(this, appInfo.getTotalSize()));
		// Build size string
		String sizetext = "<b>" + getResources().getString(R.string.miaposi_application) + ":</b> " + 
		Formatter.formatFileSize(this, appInfo.apkSize+appInfo.dexSize+appInfo.libSize)+" (" + "<b>Apk" + 
		(appInfo.apkLinked ? "->" : "") + ": </b>" + Formatter.formatFileSize(this, appInfo.apkSize) + " " + 
		"<b>Dex" + (appInfo.dexLinked ? "->" : "") + ": </b>" + Formatter.formatFileSize(this, appInfo.dexSize) + " " + 
		"<b>Lib" + (appInfo.libLinked ? "->" : "") + ": </b>" + Formatter.formatFileSize(this, appInfo.libSize) + ")<br>" + 
		"<b>" + getResources().getString(R.string.miaposi_data) + ":</b> " + 
		Formatter.formatFileSize(this, appInfo.dataSize + appInfo.externalDataSize) + " ";
		// The data total is dataSize plus externalDataSize; the split is added only when SD data
		// exists, so 4000 internal and 1000 SD bytes show a 5000-byte total followed by both
		// parts.
		if (appInfo.externalDataSize > 0)
			sizetext += " (<b>" + getResources().getString(R.string.miaposi_internal) + ":</b>" + 
			Formatter.formatFileSize(this, appInfo.dataSize) + " " + 
			"<b>" + getResources().getString(R.string.miaposi_sdcard) + ":</b>" + 
			Formatter.formatFileSize(this, appInfo.externalDataSize) + ") ";
		if (appInfo.externalObbSize > 0) {
			sizetext += "<br><b>Obb:</b> " + 
			Formatter.formatFileSize(this, appInfo.externalObbSize) + " ";
		}
		sizetext += "<br>" + 
		"<b>" + getResources().getString(R.string.miaposi_cache) + ":</b> " + 
		Formatter.formatFileSize(this, appInfo.cacheSize + appInfo.externalCacheSize) + " ";
		// Cache follows the same pattern as data: a combined total, with the internal and SD split
		// shown only when SD cache is nonzero.
		if (appInfo.externalCacheSize > 0)
			sizetext += " (<b>" + getResources().getString(R.string.miaposi_internal) + "</b>:" + 
			Formatter.formatFileSize(this, appInfo.cacheSize) + " " + 
			"<b>" + getResources().getString(R.string.miaposi_sdcard) + ":</b>" + 
			Formatter.formatFileSize(this, appInfo.externalCacheSize) + ") ";
		size.setText(Html.fromHtml(sizetext));
		// Populate symlink info texts & icon
		symlink.setText(Html.fromHtml(txtAlert));
		// New listeners are attached on every call, each replacing the one set before and each
		// given this activity.
		btnCreateLink.setOnClickListener(new LinkClickListener(this));
		btnDelLink.setOnClickListener(new UnlinkClickListener(this));
		btnActions.setOnClickListener(new ContextMenuClickListener(this));
		btnMove.setOnClickListener(new MoveClickListener(this));
		ImageView appimage = (ImageView) findViewById(R.id.miaposi_app_icona);
		// Loaded from the refreshed package info, so a changed icon appears after repopulation.
		Drawable icon = appInfo.packageInfo.applicationInfo.loadIcon(getPackageManager());
		appimage.setImageDrawable(icon);
		// The movable table is shown only when the entry reports it can be moved.
		if (appInfo.isMovable()) {
			tablelayoutmovable.setVisibility(View.VISIBLE);
		} else {
			tablelayoutmovable.setVisibility(View.GONE);
		}
	}

	/**
	 * Activity method to receive new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the locale chosen through CommonHelper after every configuration change.
		CommonHelper.applyLocale(this);
	}

	/**
	 * Handles the selected context menu action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids are the string resource ids used in onCreateContextMenu, so each case matches
		// the title shown. Any other id falls through and the event is still reported as handled.
		switch (item.getItemId()) {
		case R.string.miaposi_share:
			CommonHelper.shareLink(this, appInfo.displayName, appInfo.packageInfo.packageName);
			break;
		case R.string.miaposi_launch:
			CommonHelper.launchApp(this, appInfo);
			break;
		case R.string.miaposi_manage:
			CommonHelper.openAppSettings(this, appInfo);
			break;
		case R.string.miaposi_reinstall:
			CommonHelper.openApkFile(this, appInfo);
			break;
		case R.string.miaposi_uninstall:
			CommonHelper.uninstallApp(this, appInfo);
			break;
		case R.string.miaposi_freeze:
			// Freeze and unfreeze share one call and differ only in the mode constant from
			// CommonHelper.
			appActions.freezePackage(appInfo,CommonHelper.freezeMode);
			break;
		case R.string.miaposi_unfreeze:
			appActions.freezePackage(appInfo,CommonHelper.unfreezeMode);
			break;
		case R.string.miaposi_clear_data:
			// A new AppCacheManager is created for each clear request.
			new AppCacheManager(this).clearAppData(appInfo);
			break;
		case R.string.miaposi_clear_cache:
			new AppCacheManager(this).clearAppCache(appInfo);
			break;
		case R.string.miaposi_view_on_market:
			CommonHelper.openMarket(this, appInfo.packageInfo.packageName);
			break;
		case R.string.miaposi_convert_to_user_app:
			// Mode 0 converts to a user app; mode 1 serves both converting a user app to system
			// and integrating an update.
			appActions.showConvertDialog(appInfo,0);
			break;
		case R.string.miaposi_convert_to_system_app:
		case R.string.miaposi_integrate_to_system:
			appActions.showConvertDialog(appInfo,1);
			break;
		}
		return true;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView for it to apply to the
		// inflated layout.
		setTheme(CommonHelper.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.miaposi_app);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Published before the refresh, so other code can message this screen as soon as it
		// exists.
		handler = uiHandler;
		// Link2SD.selectedEntry must be set before this activity starts. If it is null, the lookup
		// below throws and the screen closes.
		appInfo = Link2SD.selectedEntry;
		// Cleared here; onRestart closes the screen if it has become true while the activity was
		// stopped.
		Link2SD.finishDetails = false;
		PackageInfo pi;
		try { // Refresh appInfo object with new information
			// The flags include disabled components and signatures in the info passed to refresh.
			pi = this.getPackageManager().getPackageInfo(appInfo.packageInfo.packageName, 
					PackageManager.GET_DISABLED_COMPONENTS
					| PackageManager.GET_SIGNATURES);
			appInfo.refresh(pi);
			// Message 3 is sent to the list's handler only when that handler exists.
			if (Link2SD.uiHandler != null) { 
				Link2SD.uiHandler.sendEmptyMessage(3);
			}
			// appActions is created only after the refresh succeeds; if anything above throws, the
			// screen finishes before any menu can use it.
			appActions = new AppLinkManager(this);
			populateViews();
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}
	}

	/**
	 * Activity method to create a context menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// For a protected app the uninstall, freeze or unfreeze and convert-to-user items are left
		// out.
		boolean isProtected = CommonHelper.isProtectedSystemApp(this, appInfo);
		menu.setHeaderTitle(appInfo.displayName);
		if (!appInfo.isSystemApp) {
			// The third argument sets display order regardless of call order: launch 8, manage 10,
			// reinstall 12, uninstall 14, freeze 16, convert 18 or 20, clear data 22, clear cache
			// 24, market 26, share 28.
			menu.add(0, R.string.miaposi_reinstall, 12, 
					getResources().getString(R.string.miaposi_reinstall));
		}
		menu.add(0, R.string.miaposi_launch, 8, 
				getResources().getString(R.string.miaposi_launch));
		menu.add(0, R.string.miaposi_manage, 10, 
				getResources().getString(R.string.miaposi_manage));
		if (!isProtected) {
			menu.add(0, R.string.miaposi_uninstall, 14, 
					getResources().getString(R.string.miaposi_uninstall));
			// Exactly one of freeze or unfreeze is offered, matching isEnabled.
			if (appInfo.isEnabled) {
				menu.add(0, R.string.miaposi_freeze, 16, 
						getResources().getString(R.string.miaposi_freeze));
			} else {
				menu.add(0, R.string.miaposi_unfreeze, 16, 
						getResources().getString(R.string.miaposi_unfreeze));
			}
		}
		if (appInfo.isSystemApp) {
			// A system app with an odex file is not offered conversion to a user app.
			if (!isProtected && appInfo.odexSize == 0)
				menu.add(0, R.string.miaposi_convert_to_user_app, 18, 
						getResources().getString(R.string.miaposi_convert_to_user_app));
		} else {
			// An updated user app is offered integration, otherwise plain conversion; both lead to
			// convert mode 1.
			if (appInfo.isUpdated) {
				menu.add(0, R.string.miaposi_integrate_to_system, 20, 
						getResources().getString(R.string.miaposi_integrate_to_system));
			} else {
				menu.add(0, R.string.miaposi_convert_to_system_app, 20, 
						getResources().getString(R.string.miaposi_convert_to_system_app));
			}
		}
		menu.add(0, R.string.miaposi_clear_data, 22, 
				getResources().getString(R.string.miaposi_clear_data));
		menu.add(0, R.string.miaposi_clear_cache, 24, 
				getResources().getString(R.string.miaposi_clear_cache));
		menu.add(0, R.string.miaposi_view_on_market, 26, 
				getResources().getString(R.string.miaposi_view_on_market));
		menu.add(0, R.string.miaposi_share, 28, 
				getResources().getString(R.string.miaposi_share));
	}

	/**
	 * Activity method called on item selection.
	 * Manages navigation (back button).
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's home button simply closes this screen.
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Refreshes the application information when the activity is restarted.
	 */
	@Override
	public void onRestart() {
		// Refreshes and redraws when the activity comes back from being stopped, so changes made
		// elsewhere show up here.
		super.onRestart();
		PackageInfo pi;
		try {
			pi = this.getPackageManager().getPackageInfo(appInfo.packageInfo.packageName, 
					PackageManager.GET_DISABLED_COMPONENTS
					| PackageManager.GET_SIGNATURES);
			appInfo.refresh(pi);
			if (Link2SD.uiHandler != null) {
				Link2SD.uiHandler.sendEmptyMessage(3);
			}
			populateViews();
			// Checked after repopulating, so a finish request closes the screen even when the
			// refresh succeeded.
			if (Link2SD.finishDetails) {
				this.finish();
			}
		} catch (Exception e) { // The package can no longer be retrieved
			this.finish();
		}
	}

}
