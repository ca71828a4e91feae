/*
 * Shows a confirmation screen for one action on a single app, or for a batch action on every app
 * flagged as selected. The action is the integer "whatfor" extra that onCreate reads, before it
 * takes the shared selected entry and builds the screen. initViews sets the question, message and
 * icon, then calls updateLinkOptions to set up the apk, dex and lib check boxes, which decide
 * whether OK starts out enabled. Listener classes reach the private views and state through the
 * static accessors, moving the screen to a progress state with showProgress and then to a result
 * state with showResult. selectedApp and selectedApps are static, so every instance shares them
 * and they can be read without an activity reference.
 */
package com.norsavo.Link2SD;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.AppLinkManager;
import unnamed.ApkLabelClickListener;
import unnamed.LibLabelClickListener;
import unnamed.DexLabelClickListener;
import unnamed.CloseActivityClickListener;
import unnamed.ActionClickListener;
import unnamed.DetailsClickListener;
import unnamed.PackageEntry;
import unnamed.StatusImageGetter;

public class LinkConfirm extends Activity {
	/**
	 * Copied from Link2SD.selectedEntry in onCreate and may be null; the single-app paths (action
	 * below 10) dereference it without a check, and the try in onCreate turns a resulting
	 * exception into finish().
	 */
	private static PackageEntry selectedApp = null;
	/**
	 * Rebuilt by initViews for batch actions only; getSelectedApps hands out this same list, so
	 * callers see each later clear and refill.
	 */
	private static final ArrayList selectedApps = new ArrayList();
	private CheckBox libCheckBox;
	private CheckBox apkCheckBox;
	private CheckBox dexCheckBox;
	private TextView messageView;
	private TextView libLabel;
	private TextView titleView;
	private TextView apkLabel;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView appNameView;
	/**
	 * Judging by the strings chosen in initViews: 0 create link, 1 remove link, 2 uninstall, 3
	 * move to SD, 4 move to phone; 10 and 11 are the batch link and unlink, 12 uninstall, 13
	 * reinstall, 14 move to SD, 15 move to phone, 16 freeze, 17 unfreeze.
	 */
	private int action;
	/**
	 * While true, dispatchKeyEvent consumes the Back key so it does nothing; only setBackEnabled
	 * changes it.
	 */
	private boolean backEnabled;
	private Button okButton;
	private Button cancelButton;
	private View okPanel;
	private AppLinkManager linkManager = null;
	private ScrollView scrollView;
	private TextView dexLabel;
	/**
	 * Built once per instance with this activity as its context and handed out by getImageGetter,
	 * for Html text containing img tags such as the "err" image that buildErrorMessage emits.
	 */
	private final Html.ImageGetter imageGetter = new StatusImageGetter(this);

	
	/**
	 * Must run after setContentView and after action and selectedApp are set. Order matters: the
	 * check boxes and labels are looked up before updateLinkOptions uses them, and OK's enabled
	 * state is read only after updateLinkOptions has set the boxes.
	 */
	private void initViews() {
		appNameView = (TextView) findViewById(R.id.miaposi_app_name);
		ImageView appIconView = (ImageView) findViewById(R.id.miaposi_app_icon);
		titleView = (TextView) findViewById(R.id.miaposi_link_title);
		messageView = (TextView) findViewById(R.id.miaposi_link_text);
		
		// actions below 10 concern one app, 10 and above the multi-selection
		if (action == 1 || action == 11) {
			titleView.setText(getResources().getString(R.string.miaposi_remove_link) + "?");
			messageView.setText(Html.fromHtml(getResources().getString(R.string.miaposi_remove_link_text)));
		} else if (action == 0 || action == 10) {
			titleView.setText(getResources().getString(R.string.miaposi_create_link) + "?");
			messageView.setText(Html.fromHtml(getResources().getString(R.string.miaposi_create_link_text)));
		} else if (action == 2) {
			titleView.setText(getResources().getString(R.string.miaposi_uninstall_application_question));
			// Resource text uses square brackets for markup; replacing them turns "[br]" into
			// "<br>" before Html.fromHtml parses it.
			messageView.setText(Html.fromHtml(getResources().getString(R.string.miaposi_uninstall_system_application_warning).replace("[", "<").replace("]", ">")));
		} else if (action == 12) {
			// Batch actions put their question in appNameView because titleView is hidden further
			// down for every action of 10 or more.
			appNameView.setText(getResources().getString(R.string.miaposi_uninstall) + "?");
			messageView.setText(getResources().getString(R.string.miaposi_uninstall_application_text_multi));
		} else if (action == 13) {
			appNameView.setText(getResources().getString(R.string.miaposi_reinstall) + "?");
			messageView.setText(getResources().getString(R.string.miaposi_reinstall_application_text_multi));
		} else if (action == 4) {
			titleView.setText(getResources().getString(R.string.miaposi_movetophone) + "?");
			messageView.setText(Html.fromHtml(getResources().getString(R.string.miaposi_move2phone_application_text_multi)));
		} else if (action == 3) {
			titleView.setText(getResources().getString(R.string.miaposi_movetoSD) + "?");
			// A non-movable app gets the warning added after two line breaks, written in bracket
			// markup that is converted on the next line.
			if (selectedApp.isMovable()) {
				messageView.setText(getResources().getString(R.string.miaposi_move2sd_application_text_multi));
			} else {
				String text = getResources().getString(R.string.miaposi_move2sd_application_text_multi) + "[br]" + "[br]" + getResources().getString(R.string.miaposi_move2sd_application_warning);
				messageView.setText(Html.fromHtml(text.replace("[", "<").replace("]", ">")));
			}
		} else if (action == 14) {
			appNameView.setText(getResources().getString(R.string.miaposi_movetoSD) + "?");
			messageView.setText(getResources().getString(R.string.miaposi_move2sd_application_text_multi));
		} else if (action == 15) {
			appNameView.setText(getResources().getString(R.string.miaposi_movetophone) + "?");
			messageView.setText(getResources().getString(R.string.miaposi_move2phone_application_text_multi));
		} else if (action == 16) {
			appNameView.setText(getResources().getString(R.string.miaposi_freeze) + "?");
			messageView.setText("");
		} else if (action == 17) {
			appNameView.setText(getResources().getString(R.string.miaposi_unfreeze) + "?");
			messageView.setText("");
		}
		// Single-app actions show the app's icon and display name, overwriting any appNameView
		// text set above; batch actions hide the icon and title and summarise the selection
		// instead.
		if (action < 10) {
			appIconView.setImageDrawable(selectedApp.packageInfo.applicationInfo.loadIcon(getPackageManager()));
			appNameView.setText(selectedApp.displayName);
		} else {
			appIconView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			// Cleared first so that opening the screen again does not add the same entries twice.
			selectedApps.clear();
			boolean hasNonMovable = false;
			// Only hasNonMovable feeds back into the message, and only for action 14.
			for (PackageEntry appEntry : (ArrayList<PackageEntry>) Link2SD.appEntries) {
				if (appEntry.isSelected) {
					selectedApps.add(appEntry);
					if (!appEntry.isMovable()) {
						hasNonMovable = true;
					}
				}
			}
			if ((action == 14) && hasNonMovable) {
				// The warning is appended in raw bracket form; the Html line below converts all
				// the brackets at once.
				messageView.setText(messageView.getText().toString() + "[br]" + "[br]" + getResources().getString(R.string.miaposi_move2sd_application_warning));
			}
			// Theme-dependent colour for the underlined "Details..." text.
			final int color;
			if (Link2SD.isLightTheme) {
				color = getResources().getColor(R.color.frozen_light);
			} else {
				color = getResources().getColor(R.color.frozen_dark);
			}
			// Builds the final batch message: a leading break, the action text with brackets
			// turned into tags, two breaks, the confirm sentence built with the selection count (3
			// for three selected apps), then the underlined details text. getText().toString()
			// drops any spans but keeps the bracket markup, so the conversion still applies.
			messageView.setText(Html.fromHtml("<br>" + messageView.getText().toString().replace("[", "<").replace("]", ">") + "<br>" + "<br>" + String.format(getResources().getString(R.string.miaposi_multi_select_confirm_text, selectedApps.size())) + " " + "<u><font color='" + color + "'>" + getResources().getString(R.string.miaposi_details) + "..." + "</font></u>"));
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			// A tap anywhere on the message goes to DetailsClickListener, which receives this
			// activity.
			messageView.setOnClickListener(new DetailsClickListener(this));
		}
		scrollView = (ScrollView) findViewById(R.id.miaposi_scroll);
		apkCheckBox = (CheckBox) findViewById(R.id.miaposi_check_apk_file);
		apkLabel = (TextView) findViewById(R.id.miaposi_label_apk_file);
		// Each label has its own listener, so taps on the label text are handled separately from
		// the check box itself.
		apkLabel.setOnClickListener(new ApkLabelClickListener(this));
		dexCheckBox = (CheckBox) findViewById(R.id.miaposi_check_dex_file);
		dexLabel = (TextView) findViewById(R.id.miaposi_label_dex_file);
		dexLabel.setOnClickListener(new DexLabelClickListener(this));
		libCheckBox = (CheckBox) findViewById(R.id.miaposi_check_data);
		libLabel = (TextView) findViewById(R.id.miaposi_label_data);
		libLabel.setOnClickListener(new LibLabelClickListener(this));
		
		// Also sets appNameView for actions 10 and 11, overwriting the text set above.
		updateLinkOptions();
		
		progressText = (TextView) findViewById(R.id.miaposi_progress_text);
		progressBar = (ProgressBar) findViewById(R.id.miaposi_progress_bar);
		// The progress views stay hidden until showProgressViews reveals them.
		progressBar.setIndeterminate(true);
		progressText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		okPanel = findViewById(R.id.miaposi_ok_panel);
		okButton = (Button) findViewById(R.id.miaposi_ok_button);
		cancelButton = (Button) findViewById(R.id.miaposi_cancel_button);
		// OK stays disabled when no box is enabled; for example, a link action on an app whose apk
		// and dex are both linked and whose libPaths is null disables all three boxes.
		okButton.setEnabled(apkCheckBox.isEnabled() || dexCheckBox.isEnabled() || libCheckBox.isEnabled());
		cancelButton.setOnClickListener(new CloseActivityClickListener(this));
		okButton.setOnClickListener(new ActionClickListener(this));
	}
	
	/**
	 * The result always starts with the err image, the failure string and two breaks. A null
	 * result adds nothing more. A result that CommonHelper.hasMarker flags is replaced by the root
	 * alert. Any other result has the files directory prefix and Link2SD.stripText removed: with
	 * files dir F, "F/tool: error" becomes "tool: error".
	 */
	private String buildErrorMessage(final String result) {
		String message = "<img src=err> " + getResources().getString(R.string.miaposi_failure) + "<br><br>";
		if (result != null) {
			if (CommonHelper.hasMarker(result)) {
				message += getResources().getString(R.string.miaposi_root_alert).replace("[br]", "<br>");
			} else {
				message += result.replace(getFilesDir() + "/", "").replace(Link2SD.stripText, "");
			}
		}
		return message;
	}

	private void updateLinkOptions() {
		// Every action that is not a link or unlink hides all six controls. Only the other values,
		// such as 0, 1, 10 and 11, reach the else branch.
		if (action == 16 || action == 2 || action == 12 || action == 13 || action == 4 || action == 3 || action == 14 || action == 15 || action == 17) {
			apkCheckBox.setVisibility(View.GONE);
			apkLabel.setVisibility(View.GONE);
			dexCheckBox.setVisibility(View.GONE);
			dexLabel.setVisibility(View.GONE);
			libCheckBox.setVisibility(View.GONE);
			libLabel.setVisibility(View.GONE);
		} else {
			if (action < 10) {
				String apkText,
					dexText,
					libText;
				// Linking: a box is enabled only for a part not linked yet, and its last checked
				// state is read from the activity's private preferences, defaulting to checked.
				// Parts already linked stay disabled and get a coloured note on a second line.
				if (action == 0) {
					apkCheckBox.setEnabled(!selectedApp.apkLinked);
					apkText = getResources().getString(R.string.miaposi_apk_link);
					if (selectedApp.apkLinked) {
						apkText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_linked) + ")</font>";
					} else {
						apkCheckBox.setChecked(getPreferences(MODE_PRIVATE).getBoolean("apkcb", true));
					}
					apkLabel.setText(Html.fromHtml(apkText));
					dexCheckBox.setEnabled(!selectedApp.dexLinked);
					dexText = getResources().getString(R.string.miaposi_dex_link);
					if (selectedApp.dexLinked) {
						dexText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_linked) + ")</font>";
					} else {
						dexCheckBox.setChecked(getPreferences(MODE_PRIVATE).getBoolean("dexcb", true));
					}
					dexLabel.setText(Html.fromHtml(dexText));
					libText = getResources().getString(R.string.miaposi_lib_link);
					// A null libPaths disables the lib box in both branches, whatever libLinked
					// says.
					if (selectedApp.libPaths == null) {
						libCheckBox.setEnabled(false);
						libText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_no_lib) + ")</font>";
					} else {
						libCheckBox.setEnabled(!selectedApp.libLinked);
						if (selectedApp.libLinked) {
							libText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_linked) + ")</font>";
						} else {
							libCheckBox.setChecked(getPreferences(MODE_PRIVATE).getBoolean("libcb", true));
						}
					}
					libLabel.setText(Html.fromHtml(libText));
				} else {
					apkCheckBox.setEnabled(selectedApp.apkLinked);
					apkText = getResources().getString(R.string.miaposi_apk_unlink);
					if (!selectedApp.apkLinked) {
						apkText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_unlinked) + ")</font>";
					}
					apkLabel.setText(Html.fromHtml(apkText));
					dexCheckBox.setEnabled(selectedApp.dexLinked);
					dexText = getResources().getString(R.string.miaposi_dex_unlink);
					if (!selectedApp.dexLinked) {
						dexText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_unlinked) + ")</font>";
					}
					dexLabel.setText(Html.fromHtml(dexText));
					libText = getResources().getString(R.string.miaposi_lib_unlink);
					if (selectedApp.libPaths == null) {
						libCheckBox.setEnabled(false);
						libText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_no_lib) + ")</font>";
					} else {
						libCheckBox.setEnabled(selectedApp.libLinked);
						if (!selectedApp.libLinked) {
							libText += "<br><font color='" + getResources().getColor(R.color.linked) + "'>(" + getResources().getString(R.string.miaposi_already_unlinked) + ")</font>";
						}
					}
					libLabel.setText(Html.fromHtml(libText));
				}
			} else {
				final String apkText,
					dexText,
					libText;
				// The state of each batch app is not checked here, so all three boxes are enabled
				// and checked; 10 uses the link wording and any other batch value uses the unlink
				// wording.
				if (action == 10) {
					appNameView.setText(getResources().getString(R.string.miaposi_create_link) + "?");
					apkText = getResources().getString(R.string.miaposi_apk_link);
					dexText = getResources().getString(R.string.miaposi_dex_link);
					libText = getResources().getString(R.string.miaposi_lib_link);
				} else {
					appNameView.setText(getResources().getString(R.string.miaposi_remove_link) + "?");
					apkText = getResources().getString(R.string.miaposi_apk_unlink);
					dexText = getResources().getString(R.string.miaposi_dex_unlink);
					libText = getResources().getString(R.string.miaposi_lib_unlink);
				}
				apkCheckBox.setEnabled(true);
				apkCheckBox.setChecked(true);
				dexCheckBox.setEnabled(true);
				dexCheckBox.setChecked(true);
				libCheckBox.setEnabled(true);
				libCheckBox.setChecked(true);
				apkLabel.setText(Html.fromHtml(apkText));
				dexLabel.setText(Html.fromHtml(dexText));
				libLabel.setText(Html.fromHtml(libText));
			}
			// These run for both single and batch link actions, but only labels that took a second
			// line are changed.
			removeExtraMargins(apkLabel);
			removeExtraMargins(dexLabel);
			removeExtraMargins(libLabel);
		}
	}
	
	/**
	 * Returns the live static list, not a copy.
	 */
	public static ArrayList getSelectedApps() {
		return selectedApps;
	}
	
	private void removeExtraMargins(TextView view) {
		// Html.fromHtml turns "<br>" into '\n', so this check finds the labels that got a note.
		// Only the top margin is set to 0, and the other three margins are kept.
		if (view.getText().toString().indexOf('\n') != -1) {
			final ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			labelParams.setMargins(labelParams.leftMargin, 0, labelParams.rightMargin, labelParams.bottomMargin);
			view.setLayoutParams(labelParams);
		}
	}
	
	/**
	 * Hides every input and the title, clears the message and scrolls to the top so that only the
	 * progress text and spinner remain.
	 */
	private void showProgressViews() {
		scrollView.fullScroll(ScrollView.FOCUS_UP);
		titleView.setVisibility(View.INVISIBLE);
		messageView.setText("");
		messageView.setVisibility(View.INVISIBLE);
		apkCheckBox.setVisibility(View.INVISIBLE);
		apkLabel.setVisibility(View.INVISIBLE);
		dexCheckBox.setVisibility(View.INVISIBLE);
		dexLabel.setVisibility(View.INVISIBLE);
		libCheckBox.setVisibility(View.INVISIBLE);
		libLabel.setVisibility(View.INVISIBLE);
		okPanel.setVisibility(View.INVISIBLE);
		progressText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the message again, so the caller sets its text through getMessageView; OK is removed
	 * and Cancel is relabelled as the only button, which still closes the screen through
	 * CloseActivityClickListener.
	 */
	private void showResultViews() {
		titleView.setVisibility(View.INVISIBLE);
		messageView.setVisibility(View.VISIBLE);
		progressText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		okPanel.setVisibility(View.VISIBLE);
		okButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(R.string.miaposi_ok);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(CommonHelper.getThemeStyle(this));
		super.onCreate(savedInstanceState);
		// Any exception during setup closes the screen instead of crashing; for example, a missing
		// extras Bundle makes getExtras() return null, and getInt then throws a
		// NullPointerException.
		try {
			// Window features must be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.miaposi_link_confirm);
			action = getIntent().getExtras().getInt("whatfor");
			selectedApp = Link2SD.selectedEntry;
			if (selectedApp != null) {
				// The entry is refreshed with its own packageInfo before updateLinkOptions reads
				// apkLinked, dexLinked, libLinked and libPaths.
				selectedApp.refresh(selectedApp.packageInfo);
			}
			Link2SD.finishDetails = false;
			linkManager = new AppLinkManager(this);
			initViews();
		} catch (final Exception e) {
			finish();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is swallowed while backEnabled is true; every other key, and Back when it is false,
		// goes through normal dispatch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && backEnabled) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
		// This runs instead of a restart only for configuration changes the manifest declares as
		// handled; it reapplies the app's chosen locale.
		CommonHelper.applyLocale(this);
	}

	/**
	 * The static accessors that take an instance let the listener classes in another package reach
	 * this activity's private fields and methods.
	 */
	public static CheckBox getApkCheckBox(final LinkConfirm confirm) {
		return confirm.apkCheckBox;
	}

	public static String getErrorMessage(final LinkConfirm confirm, final String result) {
		return confirm.buildErrorMessage(result);
	}

	/**
	 * Ends a batch: with a failure, the link manager's lastMessage becomes the first failing app's
	 * message and the batch fails; else the last result stands.
	 */
	public static boolean endBatch(final LinkConfirm confirm, final String failure, final boolean success) {
		if (failure == null) return success;
		// For example, endBatch(c, "x", true) sets lastMessage to "x" and returns false, whereas a
		// null failure returns success unchanged.
		confirm.linkManager.lastMessage = failure;
		return false;
	}

	/**
	 * It returns its argument, so a caller can set the flag and use the value in one expression.
	 */
	public static boolean setBackEnabled(final LinkConfirm confirm, final boolean enabled) {
		confirm.backEnabled = enabled;
		return enabled;
	}

	public static CheckBox getDexCheckBox(final LinkConfirm confirm) {
		return confirm.dexCheckBox;
	}

	public static PackageEntry getSelectedApp() {
		return selectedApp;
	}

	public static CheckBox getLibCheckBox(final LinkConfirm confirm) {
		return confirm.libCheckBox;
	}

	public static int getAction(final LinkConfirm confirm) {
		return confirm.action;
	}

	public static TextView getProgressText(final LinkConfirm confirm) {
		return confirm.progressText;
	}

	public static TextView getAppNameView(final LinkConfirm confirm) {
		return confirm.appNameView;
	}

	/**
	 * Call this before showResult: the progress state hides the message, and the result state
	 * makes it visible again.
	 */
	public static void showProgress(final LinkConfirm confirm) {
		confirm.showProgressViews();
	}

	public static AppLinkManager getLinkManager(final LinkConfirm confirm) {
		return confirm.linkManager;
	}

	public static Html.ImageGetter getImageGetter(final LinkConfirm confirm) {
		return confirm.imageGetter;
	}

	public static TextView getMessageView(final LinkConfirm confirm) {
		return confirm.messageView;
	}

	public static void showResult(final LinkConfirm confirm) {
		confirm.showResultViews();
	}
}
