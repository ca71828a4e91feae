/*
 * Caches one list row's child views, found once at inflation and kept as the row's tag, plus the
 * entry last bound to it.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

class ViewHolder
{
	TextView fileNameView;
	TextView apkView;
	TextView sizeView;
	TextView size2View;
	TextView linkedView;
	ImageView appIconView;
	ImageView movableView;
	TableLayout multiSelectLayout;
	ImageView multiSelectImage;
	PackageEntry item;
}
