/*
 * Binds PackageEntry objects to rows of the miaposi_row layout, reusing rows through a ViewHolder
 * tag. Each bind colours alternate rows in the dark theme, shows or hides the multi-select
 * checkbox, builds an HTML name line with status tags and an optional search highlight, fills the
 * path and size summaries, loads the icon on first use and sets the linked and movable markers.
 * Theme, selection mode and filter text are read from Link2SD's static fields, so changes there
 * show on the next bind.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.util.ArrayList;
import java.util.Locale;

public class PackageListAdapter extends PackageBaseAdapter
{
	private final Context context;
	private final PackageManager packageManager;

	public PackageListAdapter(Context parent, ArrayList obs)
	{
		// The base layout id -1 is not used by this getView, which inflates its own row.
		super(parent, -1, obs);
		this.context = parent;
		this.packageManager = this.context.getPackageManager();
		setNotifyOnChange(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// Inflation and child lookup happen once per row; recycled rows get their holder back
			// from the tag.
			v = ((Activity) this.context).getLayoutInflater().inflate(R.layout.miaposi_row, parent, false);
			holder = new ViewHolder();
			holder.fileNameView = ((TextView) v.findViewById(R.id.miaposi_textFileName));
			holder.apkView = ((TextView) v.findViewById(R.id.miaposi_textApk));
			holder.sizeView = ((TextView) v.findViewById(R.id.miaposi_textSize));
			holder.size2View = ((TextView) v.findViewById(R.id.miaposi_textSize2));
			holder.linkedView = ((TextView) v.findViewById(R.id.miaposi_textLinked));
			holder.appIconView = ((ImageView) v.findViewById(R.id.miaposi_app_icon));
			holder.movableView = ((ImageView) v.findViewById(R.id.miaposi_movableimg));
			holder.multiSelectLayout = ((TableLayout) v.findViewById(R.id.miaposi_MultiSelectLayout));
			holder.multiSelectImage = ((ImageView) v.findViewById(R.id.miaposi_MultiSelectImage));
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// An out-of-range position or failed lookup leaves a recycled row showing its previous
		// content.
		if (position < getCount()) {
			PackageEntry item = null;
			try {
				item = getEntry(position);
			} catch (Exception e) {
			}
			if (item != null) {
				holder.item = item;

				// Dark theme only: odd rows are black and even rows dark gray; the light theme
				// leaves the background alone.
				if (position % 2 == 1) {
					if (!Link2SD.isLightTheme) {
						v.setBackgroundColor(this.context.getResources().getColor(R.color.black));
					}
				} else if (!Link2SD.isLightTheme) {
					v.setBackgroundColor(this.context.getResources().getColor(R.color.dkgray));
				}
				if (Link2SD.multiSelectMode) {
					holder.multiSelectLayout.setVisibility(View.VISIBLE);
					// System apps and this app's own package show no checkbox; INVISIBLE keeps the
					// slot so rows stay aligned.
					if (item.isSystemApp || item.packageInfo.packageName.compareTo(Link2SD.ownPackageInfo.packageName) == 0) {
						holder.multiSelectImage.setVisibility(View.INVISIBLE);
					} else {
						holder.multiSelectImage.setImageResource(item.isSelected ? R.drawable.miaposi_check_on : R.drawable.miaposi_check_off);
						holder.multiSelectImage.setVisibility(View.VISIBLE);
					}
				} else {
					holder.multiSelectLayout.setVisibility(View.GONE);
				}
				int frozenColor = Link2SD.isLightTheme ? this.context.getResources().getColor(R.color.frozen_light) :
						this.context.getResources().getColor(R.color.frozen_dark);
				int updatedColor = Link2SD.isLightTheme ? this.context.getResources().getColor(R.color.updated_light) :
						this.context.getResources().getColor(R.color.updated_dark);
				String extension = "";
				// Each status adds a coloured " -label-" span; the colour is inserted as the
				// integer that getColor returns.
				if (!item.isEnabled) {
					extension = extension + "<font color='" + frozenColor + "'>" + " -" + this.context.getResources().getString(R.string.miaposi_frozen) + "-" + "</font>";
				}
				if (item.isUpdated) {
					extension = extension + "<font color='" + updatedColor + "'>" + " -" + this.context.getResources().getString(R.string.miaposi_updated) + "-" + "</font>";
				}
				if (item.odexSize > 0L) {
					extension = extension + "<font color='" + updatedColor + "'>" + " -Odex-" + "</font>";
				}
				if (item.isEncrypted) {
					extension = extension + "<font color='" + this.context.getResources().getColor(R.color.encrypted) + "'>" + " -" + this.context.getResources().getString(R.string.miaposi_encrypted) + "-" + "</font>";
				}
				// An apkSize of 0 adds the reboot warning tag.
				if (item.apkSize == 0L) {
					extension = extension + "<font color='" + this.context.getResources().getColor(R.color.warning) + "'>" + " -" + this.context.getResources().getString(R.string.miaposi_reboot) + "-" + "</font>";
				}
				String filename = item.displayName;
				// Highlights the first case-insensitive match of the filter text; e.g. the name
				// Camera with query me gives nn 2, so Ca, a highlighted me, then ra.
				if ((Link2SD.drawerLocked) && (Link2SD.filterQuery.length() > 0)) {
					int qn = Link2SD.filterQuery.length();
					if (qn > 0) {
						int nn = item.displayName.toLowerCase(Locale.getDefault()).indexOf(Link2SD.filterQuery.toLowerCase(Locale.getDefault()));
						if (nn >= 0) {
							filename = item.displayName.substring(0, nn) + "<font color='" + this.context.getResources().getColor(R.color.highlight) + "'>" + item.displayName.substring(nn, nn + qn) + "</font>" + item.displayName.substring(nn + qn);
						}
					}
				}
				// Name and tags are parsed together as HTML so the font spans take effect.
				holder.fileNameView.setText(Html.fromHtml(filename + extension));
				holder.apkView.setText(item.packageInfo.applicationInfo.sourceDir);
				holder.sizeView.setText(item.getSizeSummary());
				holder.size2View.setText(item.getStorageSummary());
				// The icon is loaded lazily under the entry's lock; on OutOfMemoryError iconLoaded
				// stays false, so the next bind tries again.
				if (!item.iconLoaded) {
					synchronized (item) {
						try {
							item.icon = item.packageInfo.applicationInfo.loadIcon(this.packageManager);
							item.iconLoaded = true;
							holder.appIconView.setImageDrawable(item.icon);
						} catch (OutOfMemoryError e) {
							item.iconLoaded = false;
						}
					}
				} else {
					holder.appIconView.setImageDrawable(item.icon);
				}
				// On SD takes precedence over linked; an unlinked app gets an empty label so
				// recycled rows lose their old text.
				if (item.isOnSdCard) {
					holder.linkedView.setText(R.string.miaposi_onSD);
					holder.linkedView.setTextColor(this.context.getResources().getColor(R.color.onSD));
				} else if (item.isLinked()) {
					holder.linkedView.setText(R.string.miaposi_linked);
					holder.linkedView.setTextColor(this.context.getResources().getColor(R.color.linked));
				} else {
					holder.linkedView.setText("");
				}
				// INVISIBLE keeps the icon's space.
				holder.movableView.setVisibility(item.isMovable() ? View.VISIBLE : View.INVISIBLE);
			}
		}
		return v;
	}
}
