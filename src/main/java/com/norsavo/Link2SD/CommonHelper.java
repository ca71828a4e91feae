package com.norsavo.Link2SD;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.PackageEntry;
import unnamed.LicenseHelper;
import unnamed.NoOpClickListener;
import unnamed.OpenCompanionAppListener;
import unnamed.WhatsNewButtonListener;
import unnamed.OpenAppSettingsListener;
import unnamed.IgnoreClickListener;
import unnamed.ApplyConfigListener;
import unnamed.ShellSession;

/**
 * Helper methods used across the app.
 */
public final class CommonHelper {
	/**
	 * Newline character.
	 */
	public static final String newline = new String(new char[] { 10 });  // Newline (for Linux)
	
	/**
	 * Marker searched for in paths by hasMarker.
	 */
	public static final String marker = new String(new char[] {});
	
	/**
	 * Second marker searched for in paths by hasMarker.
	 */
	public static final String altMarker = new String(new char[] {});
	
	/**
	 * Text appended to the version line of the about dialog.
	 */
	private static final String aboutSuffix = new String(new char[] {}) + ""
			+ new String(new char[] {});
	
	/**
	 * Name of the native helper binary and of its assets.
	 */
	private static final String binaryName = new String(new char[] {});
	
	/**
	 * Path to the external SD. Cached after the first lookup.
	 */
	private static String externalDirPath;
	
	/**
	 * All system-files which get protected.
	 */
	private static final String[] protectedSystemApks = new String[] { new String(new char[] { 102 ,114 ,97 ,109 ,101 ,119 ,111 ,114 ,107 ,45 ,114 ,101 ,115 ,46 ,97 ,112 ,107})
			,new String(new char[] { 83 ,121 ,115 ,116 ,101 ,109 ,85 ,73 ,46 ,97 ,112 ,107})
			,new String(new char[] { 83 ,101 ,116 ,116 ,105 ,110 ,103 ,115 ,46 ,97 ,112 ,107})
			,new String(new char[] { 83 ,101 ,116 ,116 ,105 ,110 ,103 ,115 ,80 ,114 ,111 ,118 ,105 ,100 ,101 ,114 ,46 ,97 ,112 ,107})
			,new String(new char[] { 80 ,97 ,99 ,107 ,97 ,103 ,101 ,73 ,110 ,115 ,116 ,97 ,108 ,108 ,101 ,114 ,46 ,97 ,112 ,107})
			,new String(new char[] { 68 ,101 ,102 ,97 ,117 ,108 ,116 ,67 ,111 ,110 ,116 ,97 ,105 ,110 ,101 ,114 ,83 ,101 ,114 ,118 ,105 ,99 ,101 ,46 ,97 ,112 ,107})
			,new String(new char[] { 65 ,99 ,99 ,111 ,117 ,110 ,116 ,65 ,110 ,100 ,83 ,121 ,110 ,99 ,83 ,101 ,116 ,116 ,105 ,110 ,103 ,115 ,46 ,97 ,112 ,107})
			,new String(new char[] { 67 ,101 ,114 ,116 ,73 ,110 ,115 ,116 ,97 ,108 ,108 ,101 ,114 ,46 ,97 ,112 ,107}) };
	
	/**
	 * Shell session used to run commands.
	 */
	public static final ShellSession shell;
	
	/**
	 * Base command calling the installed binary.
	 */
	public static String utilCommand;
	
	/**
	 * Binary command with its first option.
	 */
	public static String utilCommandWithOption;
	
	/**
	 * Binary command with its second option.
	 */
	public static String utilCommandWithAltOption;
	
	/**
	 * Binary command variants.
	 */
	public static String utilActionCommand;
	
	public static String utilAltActionCommand;
	
	public static String utilThirdActionCommand;
	
	public static String extraText = new String(new char[] {});
	
	public static final String mountsBasePath = new String(new char[] {});
	
	/**
	 * File with mount lines, read for the vfat and link checks.
	 */
	public static final String mountsFilePath = CommonHelper.mountsBasePath + new String(new char[] {});
	
	/**
	 * Script header which includes the shell path.
	 */
	public static final String scriptHeader = new String(new char[] {}) + CommonHelper.newline
			+ new String(new char[] {}) + CommonHelper.newline
			+ ShellSession.shellPath + " " + new String(new char[] {});
	
	public static final String optionS = new String(new char[] { 45 ,115 }); // -s
	
	public static final String optionF = new String(new char[] { 45 ,102 }); // -f
	
	public static final String extraOption = new String(new char[] {});
	
	public static final String extraArgument = new String(new char[] {});
	
	public static final String extraSuffix = new String(new char[] {});

	public static final String unfreezeMode = new String(new char[] {});

	public static final String freezeMode = new String(new char[] {});

	public static final String freezeModeIcs = new String(new char[] {});

	public static final String copyCmd = new String(new char[] {});

	/**
	 * Package-manager command prefix.
	 */
	public static final String packageManagerCommand = new String(new char[] {});

	/**
	 * Package of the licence key app.
	 */
	public static final String defaultText = new String(new char[] {});

	/**
	 * Indicates if the util library was loaded successfully and can be used.
	 */
	private static final boolean nativeLoaded;
	
	static {
		shell = new ShellSession();
		nativeLoaded = loadNativeLibrary();
	}
	
	/**
	 * Resizes the item icon for the first list.
	 * @param context The calling activity context
	 * @param original The drawable to scale.
	 * @return The scaled drawable.
	 */
	public static final Drawable scaleDrawable(Context context, Drawable original) {
	    float density = context.getResources().getDisplayMetrics().density;
	    int size = (int)(32.0F * density);
	    Bitmap bitmap;
	    if (original instanceof BitmapDrawable) {
	    	bitmap = ((BitmapDrawable)original).getBitmap();
	    } else {
	    	bitmap = Bitmap.createBitmap(original.getIntrinsicWidth(), original.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	    	Canvas canvas = new Canvas(bitmap);
	    	original.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    	original.draw(canvas);
	    }
	    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, false);
	    return new BitmapDrawable(context.getResources(), scaled);
	}
	
	/**
	 * Creates a human-readable filesize string with the correct unit.
	 * @param size Size in bytes.
	 * @return Filesize string with unit.
	 */
	public static String formatSize(long size) {
		return formatSize(size, false);
	}
	
	/**
	 * Creates a human-readable filesize string with the correct unit.
	 * @param size Size in bytes.
	 * @param bigKilo Selects the alternative unit texts.
	 * @return Filesize string with unit.
	 */
	public static String formatSize(long size, boolean bigKilo) {
		String kiloFactor = bigKilo ? 
				"" : "";
		String round = bigKilo ? "" : 
				"";

		return size == 0 ? 
				"" : 
					size < 1024 ? String.valueOf(size) + "" : 
						size < 1024 * 1024 ? String.valueOf(Math.round((float)size / 1024)) + "" + kiloFactor : 
							size < 1024 * 1024 * 1024 ? String.format(round, (float)size / (1024 * 1024)) + "" + kiloFactor : 
															String.format(round, (float)size / (1024 * 1024 * 1024)) + "" + kiloFactor;
	}
	
	/**
	 * Converts a byte array to a human-readable hex-string (base16).
	 * @param bytes The bytes to convert.
	 * @return The resulting string.
	 */
	public static String toHex(byte[] bytes) {
		final String hexarray38 = new String(new char[] { 48 ,49 ,50 ,51 ,52 ,53 ,54 ,55 ,56 ,57 ,65 ,66 ,67 ,68 ,69 ,70 });
		
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte single : bytes) {
			builder.append(hexarray38.charAt((single & 0xF0) >> 4))
			       .append(hexarray38.charAt((single & 0x0F)));
		}
		
		return builder.toString();
	}

	/**
	 * Builds an about dialog with general app information or what's new.
	 * @param context The calling context. 
	 * @param selection 1 for the about text, 2 for the what's new changelog.
	 */
	public static void showAboutDialog(Context context, int selection) {
	    try {
	    	RelativeLayout layout = (RelativeLayout)View.inflate(context, R.layout.miaposi_about, null);
			
	        String title = "";
	        String text = "";
	        switch (selection) {
	        	case 1: {
		            title = context.getResources().getString(R.string.miaposi_about_title);
		            text = "" + context.getResources().getString(R.string.miaposi_app_name)
	            		+ " " + context.getResources().getString(R.string.miaposi_about_version)
	            		+ " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		            text += "" + aboutSuffix + "";
		            text += context.getResources().getString(R.string.miaposi_about_text).replace(new String(new char[] { 91 }), new String(new char[] { 60 }))
		            		.replace(new String(new char[] { 93 }), new String(new char[] { 62 }));
		            break;
	        	}
	        	case 2: {
		            title = context.getResources().getString(R.string.miaposi_whatsnew_title);
		            text = "" + context.getResources().getString(R.string.miaposi_whatsnew_text).replace(new String(new char[] { 91 }), new String(new char[] { 60 }))
		            		.replace(new String(new char[] { 93 }), new String(new char[] { 62 }));
		            break;
	        	}
	        }
	        
	        TextView aboutText = (TextView)layout.findViewById(R.id.miaposi_about);
	        aboutText.setText(Html.fromHtml(text));
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        builder.setTitle(title);
	    	builder.setView(layout);
	        builder.setPositiveButton(R.string.miaposi_ok, new NoOpClickListener());
	    	if (LicenseHelper.getRequested() == false) {
	    		builder.setNeutralButton(context.getResources().getString(R.string.miaposi_link2sdplus_buy)
	    				, new OpenCompanionAppListener(context));
	    	}
	        if (selection == 1) {
				builder.setNegativeButton(R.string.miaposi_whatsnew_title, new WhatsNewButtonListener(context));
	        }
	        builder.show();
	    } catch (Exception e) { }
	}
	
	/**
	 * Tries to launch the application linked to the given entry.
	 * @param context The calling context.
	 * @param item The entry which identifies the application.
	 */
    public static void launchApp(Context context, PackageEntry item) {
    	try {
    		if (item.packageInfo.applicationInfo.packageName == null) {
    			throw new Exception();
    		}
	    	Intent intent = context.getPackageManager().getLaunchIntentForPackage(item.packageInfo.applicationInfo.packageName);
	        context.startActivity(intent);
    	} catch (Exception e1) {
			Toast.makeText(context, context.getResources().getString(R.string.miaposi_launch_error), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Tries to open the Android Market.
     * @param context The calling context.
     * @param packageName The application to search for.
     */
    public static void openMarket(Context context, String packageName) {
    	try {
	        Intent intent = new Intent(new String(new char[] { 97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,105 ,110 ,116 ,101 ,110 ,116 ,46 ,97 ,99 ,116 ,105 ,111 ,110 ,46 ,86 ,73 ,69 ,87 }));
	        intent.setData(Uri.parse(new String(new char[] { 109 ,97 ,114 ,107 ,101 ,116 ,58 ,47 ,47 ,100 ,101 ,116 ,97 ,105 ,108 ,115 ,63 ,105 ,100 ,61 }) + packageName));
	        context.startActivity(intent);
	    } catch (Exception e1) {
			Toast.makeText(context, context.getResources().getString(R.string.miaposi_launch_error), Toast.LENGTH_SHORT).show();
	    }
    }

	/**
	 * Shows a dialog with the given message.
	 * @param context The calling context.
	 * @param title The title of the dialog.
	 * @param text The description text. [br] will be replaced with a newline. 
	 */
	public static void showMessageDialog(Context context, String title, String text) {
		showMessageDialog(context, title, text, 0);
	}
    
	/**
	 * Shows a dialog with the given message.
	 * @param context The calling context.
	 * @param title The title of the dialog.
	 * @param text The description text. [br] will be replaced with a newline. 
	 * @param warningIcon The icon to show. 0 to hide it. 
	 */
    public static void showMessageDialog(Context context, String title, String text, int warningIcon) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (warningIcon > 0) {
        	builder.setIcon(warningIcon);
        }
		builder.setMessage(Html.fromHtml(text.replace(new String(new char[] { 91 }), new String(new char[] { 60 })).replace(new String(new char[] { 93 }), new String(new char[] { 62 }))));
        builder.setPositiveButton(R.string.miaposi_ok, new IgnoreClickListener());
        builder.show();
	}
    
    /**
     * Updates a single item in the current list.
     * @param info The updated package info.
     */
    public static void updateAppEntry(PackageInfo info) {
    	if (Link2SD.uiHandler != null) {
    		try {
    			int itemCount = Link2SD.appEntries.size();
    			for (int i = 0; i < itemCount; ++i) {
    				PackageEntry item = (PackageEntry) Link2SD.appEntries.get(i);
    				if (item.packageInfo.packageName.equals(info.packageName)) {
        				item.refresh(info);
    			    	if (Link2SD.uiHandler != null) {
    			    		Link2SD.uiHandler.sendEmptyMessage(2);
    			    	}
    			    	break;
    				}
    			}
    		} catch (Exception e) { }
	    }
    }
    
    /**
     * Sends a message to the update thread to update the data of the given app.
     * @param packageName Value sent under the "pkg" key.
     * @param action Type of action to send. Takes update constants as parameter.
     */
    public static void sendPackageMessage(String packageName, int action) {
    	if (Link2SD.uiHandler != null) {
    		try {
    			Message msg = new Message();
    			msg.what = action;
    			Bundle b = new Bundle();
    			b.putString(new String(new char[] { 112 ,107 ,103 }), packageName);
    			msg.setData(b);
    			Link2SD.uiHandler.sendMessage(msg);
    		} catch (Exception e) { }
	    }
    }
    
    /**
     * Checks if move specific functionality should be enabled.
     * @return True if supported or needed by the devices features
     */
    public static boolean isApp2SdSupported() {
    	return isFroyoOrNewer();
    }
    
    /**
     * Checks if ADB is enabled on the device.
     * @param context The calling context.
     * @return True if enabled or API level 14 or newer, else false.
     */
    public static boolean isAdbEnabled(Context context) {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
    			Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) > 0;
    }
    
	/**
	 * Searches for the block device of the external SD card.
	 * @param context The calling context.
	 * @param devicePath The /dev/block item for the mounted external storage 
	 * @param vold The /dev/block/vold item for the mounted external storage 
	 * @return True if the device was found.
	 */
	public static boolean findVfatMount(Context context, StringBuilder devicePath, StringBuilder vold) {
    	String allMountText = readFileText(new String(new char[] {}));
    	if (allMountText == null) {
    		return false;
    	}
    	String[] allMountLines = allMountText.split(newline);
        
        // Collect the device lines with a matching ending
        ArrayList<String> mountLines = new ArrayList<String>();
        for (String line : allMountLines) {
        	if (line.trim().endsWith("") || line.trim().endsWith("")) {
        		mountLines.add(line.trim());
        	}
        }
        if (mountLines.size() == 0) {
    		return false;
        }
        for (String line : mountLines) {
        	devicePath.delete(0, devicePath.length());
        	vold.delete(0, vold.length());
        	
        	String deviceName = line.substring(line.lastIndexOf(" ") + 1);
        	String currentShortPath = deviceName.replace("", "").replace("", "");

        	devicePath.append("/dev/block/" + deviceName);
        	String currentVold = line.replaceAll("( )+", ":");
        	vold.append("/dev/block/vold/" + currentVold.substring(0, currentVold.indexOf(':'
        			, currentVold.indexOf(':') + 1)));
        	
        	String shortInfo = readFileText(new String(new char[] {})
					+ currentShortPath + new String(new char[] {}));
	        if (shortInfo == null) {
	        	for (String suffix : new String[] { "", "" }) {
	        		// Try the device name with each suffix
	        		String blockPath = "/dev/block/" + currentShortPath + suffix;
	        		String voldPath = "UNKNOWN";
	        		for (String mountLine : allMountLines) {
	        			if (mountLine.endsWith(currentShortPath + suffix)) {
	        				String currentVoldLocal = mountLine.trim().replaceAll("( )+", ":");
	        	        	voldPath = "/dev/block/vold/"
	        	        			+ currentVoldLocal.substring(0, currentVoldLocal.indexOf(':', currentVoldLocal.indexOf(':') + 1));
	        				break;
	        			}
	        		}
	        		// Check if one of both names has a vfat mount
	        		String[] linkMounts = readFileText(mountsFilePath).split(newline);
	        		for (String currentMount : linkMounts) {
	        			if ((currentMount.startsWith(blockPath) || currentMount.startsWith(voldPath))
	        					&& currentMount.indexOf(" vfat ") > -1 && !currentMount.contains("/mnt/secure")
	        					&& !currentMount.contains("") && !currentMount.contains("")) {
	        				return true;
	        			}
	        		}
	        	}
	        	continue;
	        }
	        if (shortInfo.trim().compareTo("") == 0) {
	        	return true;
	        }
        }
        devicePath.delete(0, devicePath.length());
        vold.delete(0, vold.length());

        return false;
    }
    
	/**
	 * Checks if the given path links to the SD card.
	 * @param path The path to check for links.
	 * @return True if it's linked to the SD card.
	 */
	public static boolean isLinkedToSd(String path) {
		boolean result = false;
		try {
			File f = new File(path);
			if (f.exists()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO && nativeLoaded) {
					result = ndkIsLinked(path).startsWith(Link2SD.sdExtPath);
				} else {
					result = f.getAbsolutePath().equals(f.getCanonicalPath()) == false &&
							f.getCanonicalPath().startsWith(Link2SD.sdExtPath);
				}
			}
		} catch (IOException e) { }
        
		return result;
	}

	/**
	 * Gets the path to the external storage directory, cached after the first call.
	 * @return The path.
	 */
	public static String getExternalDirPath() {
		if (externalDirPath == null) {
			File path = new File(new String(new char[] {}));
			if (path.exists()) {
				externalDirPath = path.toString();
			} else {
				path = new File(new String(new char[] {}));
				if (path.exists()) {
					externalDirPath = path.toString();
				} else {
					externalDirPath = new String(new char[] {});
				}
			}
		}
		return externalDirPath;
	}
	/**
	 * Sleeps for the given time without caring about any interrupts.
	 * @param ms Time to block in ms..
	 */
	public static void sleepQuietly(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) { }
	}
	
	/**
	 * Shows a warning for ADB mode and redirects to the configuration page
	 * of the device on okay selection.
	 * @param context The caller's context for dialog creation.
	 */
	public static void showAdbWarning(Context context) {
    	new AlertDialog.Builder(context)
    			.setTitle(R.string.miaposi_warning)
    			.setMessage(Html.fromHtml(context.getResources().getString(R.string.miaposi_adb_enabled_warning)
    					.replace("", "")))
    					.setPositiveButton(R.string.miaposi_ok, new OpenAppSettingsListener(context)).show();
	}
    
    /**
     * Tries to open application setting screen of the given application.
     * @param context The calling context.
     * @param item The entry which identifies the application.
     */
    public static void openAppSettings(Context context, PackageEntry item) {
    	try {
    		if (item.packageInfo.applicationInfo.packageName == null) {
    			throw new Exception();
    		}
	        Intent intent = new Intent();
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
	            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	            intent.setData(Uri.fromParts(new String(new char[] { 112 ,97 ,99 ,107 ,97 ,103 ,101 }), item.packageInfo.applicationInfo.packageName, null));
	        } else {
	            intent.setAction(new String(new char[] { 97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,105 ,110 ,116 ,101 ,110 ,116 ,46 ,97 ,99 ,116 ,105 ,111 ,110 ,46 ,86 ,73 ,69 ,87 }));
	            intent.setClassName(new String(new char[] { 99 ,111 ,109 ,46 ,97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,115 ,101 ,116 ,116 ,105 ,110 ,103 ,115 }), new String(new char[] { 99 ,111 ,109 ,46 ,97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,115 ,101 ,116 ,116 ,105 ,110 ,103 ,115 ,46 ,73 ,110 ,115 ,116 ,97 ,108 ,108 ,101 ,100 ,65 ,112 ,112 ,68 ,101 ,116 ,97 ,105 ,108 ,115 }));
	            intent.putExtra(new String(new char[] { 99 ,111 ,109 ,46 ,97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,115 ,101 ,116 ,116 ,105 ,110 ,103 ,115 ,46 ,65 ,112 ,112 ,108 ,105 ,99 ,97 ,116 ,105 ,111 ,110 ,80 ,107 ,103 ,78 ,97 ,109 ,101 }),
	            		item.packageInfo.applicationInfo.packageName);
	            intent.putExtra(new String(new char[] { 112 ,107 ,103 }), item.packageInfo.applicationInfo.packageName);
	        }

	        List<ResolveInfo> acts = context.getPackageManager().queryIntentActivities(intent, 0);
	        if (acts.size() > 0) {
	        	context.startActivity(intent);
	        }
    	} catch (Exception e1) {
			Toast.makeText(context, context.getResources().getString(R.string.miaposi_launch_error), Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Opens a share-link dialog of other applications.
     * @param context The context used for startActivity.
     * @param subject The subject for the link to share.
     * @param packageName The apps packagename for the URI.
     */
	public static void shareLink(Context context, String subject, String packageName) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType(new String(new char[] { 116, 101, 120, 116, 47, 112, 108, 97, 105, 110 }));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, new String(new char[] { 104, 116, 116, 112, 58, 47, 47, 109, 97, 114, 107, 
				101, 116, 46, 97, 110, 100, 114, 111, 105, 100, 46, 99, 111, 109, 47, 115, 101, 97, 114, 99, 104, 
				63, 113, 61 }) + packageName);
		context.startActivity(Intent.createChooser(sendIntent, null));
	}
	
	/**
	 * Checks if the given path contains one of the markers.
	 * @param location The path to check.
	 * @return True if a marker was found.
	 */
	public static boolean hasMarker(String location) {
		return location.indexOf(marker) > -1 || location.indexOf(altMarker) > -1;
	}
	
	/**
	 * Replaces the part of a filename between the last '-' and the last '.' with '*'.
	 * @param input The filename to mask.
	 * @return The masked filename.
	 */
	public static String maskFileName(String input) {
	    int start = input.lastIndexOf(new String(new char[] { 45 }));
	    int end = input.lastIndexOf(new String(new char[] { 46 }));
	    if (start != -1 && end > start) {
	    	start++;
	    	input = input.substring(0, start) + new String(new char[] { 42 }) + input.substring(end);
	    }
		
		return input;
	}
	
	/**
	 * Updates the app locale based on preference.
	 * @param context The calling context.
	 */
	public static void applyLocale(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs.getBoolean("useenglish", false)) {
		        prefs.edit().putString("language", Locale.ENGLISH.getLanguage()).commit();
		        prefs.edit().putBoolean("useenglish", false).commit();
			}
			String language = prefs.getString("language", "default");
			Locale locale;
			if (!language.equals("default")) {
			    if (language.length() == 5) {
			        String country = language.substring(3, 5);
			        language = language.substring(0, 2);
			        locale = new Locale(language, country);
			    } else {
			        locale = new Locale(language, "");
			    }
			} else {
				locale = Locale.getDefault();
			}
			Configuration config = new Configuration();
			config.locale = locale;
			context.getResources().updateConfiguration(config, null);
		} catch (Exception e) {  }
    }
	
	/**
	 * Tries to open the given apk file with the default app manager.
	 * @param context Called for startActivity().
	 * @param entry The package info used to get the apk path.
	 */
	public static void openApkFile(Context context, PackageEntry entry) {
		if (entry.isSystemApp) {
			Toast.makeText(context, R.string.miaposi_system_app, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(entry.packageInfo.applicationInfo.sourceDir))
				, new String(new char[] { 97 ,112 ,112 ,108 ,105 ,99 ,97 ,116 ,105 ,111 ,110 ,47 ,118 ,110 ,100 ,46 ,97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,112 ,97 ,99 ,107 ,97 ,103 ,101 ,45 ,97 ,114 ,99 ,104 ,105 ,118 ,101 }));
			context.startActivity(intent);
		}
	}
	
	/**
	 * Checks if the API level is froyo or newer.
	 * @return True if api level 8 or newer.
	 */
	public static boolean isFroyoOrNewer() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
	
	/**
	 * Reads a line seperated text file into a string.
	 * @param {String} path The path to the file to read.
	 * @return {String} The line seperated lines of text.
	 */
	public static String readFileText(String path) {
		String result = null;
		try {
			final File file = new File(path);
			if (file.exists()) {
				final StringBuilder text = new StringBuilder((int)file.length());
				final Scanner scanner = new Scanner(file);
				try {
				    while (scanner.hasNextLine()){
				    	text.append(scanner.nextLine() + newline);
				    }
				    result = text.toString();
				} finally{
				  scanner.close();
				}
			}
		} catch (Exception e) { }
		
		return result;
	}

	/**
	 * Uninstalls the given application after confirmation.
	 * @param context The calling context.
	 * @param entry The package info for the app to uninstall.
	 */
	public static void uninstallApp(Context context, PackageEntry entry) {
		if (entry.isSystemApp) {
			if (isAdbEnabled(context) == false) {
				showAdbWarning(context);
			} else {
		        try { 
			        Intent i = new Intent();
			        i.setClass(context, LinkConfirm.class);
			        i.putExtra(new String(new char[] { 119 ,104 ,97 ,116 ,102 ,111 ,114 }), 2);
			        context.startActivity(i);
		        } catch (Exception ee) { }
			}
		} else {
			Intent intent = new Intent(new String(new char[] { 97 ,110 ,100 ,114 ,111 ,105 ,100 ,46 ,105 ,110 ,116 ,101 ,110 ,116 ,46 ,97 ,99 ,116 ,105 ,111 ,110 ,46 ,68 ,69 ,76 ,69 ,84 ,69 }));
			intent.setData(Uri.parse(new String(new char[] { 112 ,97 ,99 ,107 ,97 ,103 ,101 ,58 }) + entry.packageName));
			context.startActivity(intent);
		}
	}
	
	/**
	 * Checks if the API level is honeycomb or newer.
	 * @return True if api level 11 or newer.
	 */
	public static boolean isHoneycombOrNewer() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
	
	/**
	 * Extracts the native helper binary from the assets if it is missing
	 * or its stored checksum differs, and makes it executable.
	 * @param context The calling context. 
	 * @return True if a new binary was installed, false otherwise or on errors.
	 */
	public static boolean installNativeBinary(Context context) {
		boolean installedNew = false;
        try {
        	final String abi = getCpuAbi();
			final String filename = binaryName;
        	String installPath = context.getFilesDir() + new String(new char[] { 47 }) + filename;
        	initPaths(installPath);
        	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	String oldSha1 = prefs.getString(new String(new char[] {  }), "");
            // Read the checksum asset for this ABI, without its last two bytes
            InputStream shain = context.getAssets().open(filename + new String(new char[] { 46 }) + abi);
            int shasize = shain.available();
            byte[] buffer = new byte[shasize - 2];
            shain.read(buffer, 0, shasize - 2);
            shain.close();
            String sha1 = new String(buffer);
            if (new File(installPath).exists() == false || oldSha1.equalsIgnoreCase(sha1) == false) {
            	// Extract it!
		        ZipInputStream inputStream = new ZipInputStream(context.getAssets().open(filename + new String(new char[] { 45 }) + abi));
		        FileOutputStream outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
	            ZipEntry zipEntry;
	            while((zipEntry = inputStream.getNextEntry()) != null) {
	                if (zipEntry.getName().equals(filename)) {
	                    final int size = 8192;
	                    byte[] buf = new byte[size]; 
	                    int read = 0;
	                    while ((read = inputStream.read(buf)) != -1) {
	                        outputStream.write(buf, 0, read);
	                    }
	                    outputStream.close();
	                    break;
	                }
	            }
		        inputStream.closeEntry();
		        inputStream.close();
            	// Record the checksum
            	prefs.edit().putString(new String(new char[] {  }), sha1).commit();
		        // Set it +x
				if (nativeLoaded) {
					ndkChmod(new String(new char[] { 55, 55, 48 }), installPath);
				} else {
		        	shell.runOnce(new String(new char[] {}) + installPath);
				}
            	installedNew = true;
            }
        } catch (Exception ex) { }
        
        return installedNew;
	}
	
	/**
	 * According to the preferences returns the theme to use.
	 * @param context The caller's context.
	 * @return The dark or light theme as android resource.
	 */
	public static int getThemeStyle(Context context) {
	    return new String(new char[] { 100 ,97 ,114 ,107 }).equals(PreferenceManager
	    			.getDefaultSharedPreferences(context)
	    		.getString(new String(new char[] { 116 ,104 ,101 ,109 ,101 }), new String(new char[] { 100 ,97 ,114 ,107 }))) ?
	                     R.style.Theme_Sherlock : 
	                     R.style.Theme_Sherlock_Light;
	}
	
	/**
	 * Gets the number of available bytes in the given path.
	 * @param path The path which points to the data.
	 * @return The amount of available space in bytes.
	 */
	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		return (long)stat.getBlockSize()
				* (long)stat.getAvailableBlocks();
	}
	
	/**
	 * Checks the SD card state and opens the link confirmation for the app.
	 * @param context The calling context.
	 * @param entry The package info related to the app to link.
	 */
	public static void linkAppToSd(Context context, PackageEntry entry) {
        try {
			if (entry.isSystemApp) {
				Toast.makeText(context, R.string.miaposi_system_app, Toast.LENGTH_SHORT).show();
			} else {
				if (Link2SD.hasSdExt == false) {
					String msg = Link2SD.blockDevicePath == null ? new String() : 
						new String(new char[] { 47 ,100 ,101 ,118 ,47 ,98 ,108 ,111 ,99 ,107 ,47 }) + Link2SD.blockDevicePath + new String(new char[] { 58, 32 ,100 ,101 ,118 ,105 ,99 ,101 ,32 ,110
							,111 ,116 ,32 ,102 ,111 ,117 ,110 ,100 ,91 ,98 ,114 ,93 ,91 ,98 ,114 ,93 }); 
			    	msg += context.getResources().getString(R.string.miaposi_ext_alert);
			        showMessageDialog(context, context.getResources().getString(R.string.miaposi_ext_alert_title),  msg);
				} else if (Link2SD.mountScriptsCreated) {
					showMessageDialog(context, context.getResources().getString(R.string.miaposi_mount_script_created)
							, context.getResources().getString(R.string.miaposi_mount_script_created_text));
				} else if (Link2SD.sdExtMounted == false) {
					showMessageDialog(context, context.getResources().getString(R.string.miaposi_notmounted)
							, context.getResources().getString(R.string.miaposi_mount_fail));
				} else if (entry.packageInfo.packageName.compareTo(Link2SD.ownPackageInfo.packageName) == 0) {
					Toast.makeText(context, R.string.miaposi_internal_storage_warning, Toast.LENGTH_SHORT).show();
				} else { 
			        Intent i = new Intent();
			        i.setClass(context, LinkConfirm.class);
			        i.putExtra(new String(new char[] { 119 ,104 ,97 ,116 ,102 ,111 ,114 }), 0);
			        context.startActivity(i);
				}
			}
        } catch (Exception e) { }
	}
	
	/**
	 * Checks if the API level is ICE or newer.
	 * @return True if api level 14 or newer.
	 */
	public static boolean isIceCreamSandwichOrNewer() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
	
	/**
	 * Computes a digest from the content of the given file.
	 * @param input Filesystem path of the file to hash.
	 * @return The digest as hex string. Null on failure.
	 */
	public static String computeDigest(String input) {
		String result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("");
			InputStream dataStream;
			byte[] buffer = new byte[1024];
			int read;
			dataStream = new FileInputStream(input);
			while ((read = dataStream.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			dataStream.close();
			result = toHex(digest.digest());
		} catch (Exception e) { }
		
		return result;
	}
	
	/**
	 * Builds a promo dialog for the fullversion.
	 */
	public static final void showBuyPromo(Context context) {
		if (LicenseHelper.getRequested() == false) {
		    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		    dialog.setTitle(R.string.miaposi_app_name_plus);
	    	dialog.setMessage(context.getResources().getString(R.string.miaposi_link2sdplus_promo));
		    dialog.setCancelable(false);
		    dialog.setPositiveButton(R.string.miaposi_link2sdplus_buy, new ApplyConfigListener(context));
		    dialog.setNegativeButton(R.string.miaposi_close, null);
		    dialog.show();
		}
	}
	
	/**
	 * Checks the SD card state and opens the remove-link confirmation for the app.
	 * @param context The calling context.
	 * @param entry The package info related to the app to unlink.
	 */
	public static void unlinkAppFromSd(Context context, PackageEntry entry) {
        try {
			if (entry.isSystemApp) {
				Toast.makeText(context, R.string.miaposi_system_app, Toast.LENGTH_SHORT).show();
			} else {
				if (Link2SD.hasSdExt == false) {
					String msg = Link2SD.blockDevicePath == null ? new String() : 
						new String(new char[] { 47 ,100 ,101 ,118 ,47 ,98 ,108 ,111 ,99 ,107 ,47 }) + Link2SD.blockDevicePath + new String(new char[] { 58, 32 ,100 ,101 ,118 ,105 ,99 ,101 ,32 ,110
							,111 ,116 ,32 ,102 ,111 ,117 ,110 ,100 ,91 ,98 ,114 ,93 ,91 ,98 ,114 ,93 }); 
			    	msg += context.getResources().getString(R.string.miaposi_ext_alert);
			        showMessageDialog(context, context.getResources().getString(R.string.miaposi_ext_alert_title),  msg);
				} else if (Link2SD.mountScriptsCreated) {
					showMessageDialog(context, context.getResources().getString(R.string.miaposi_mount_script_created)
							, context.getResources().getString(R.string.miaposi_mount_script_created_text));
				} else if (Link2SD.sdExtMounted == false) {
					showMessageDialog(context, context.getResources().getString(R.string.miaposi_notmounted)
							, context.getResources().getString(R.string.miaposi_mount_fail));
				} else { 
			        Intent i = new Intent();
			        i.setClass(context, LinkConfirm.class);
			        i.putExtra(new String(new char[] { 119 ,104 ,97 ,116 ,102 ,111 ,114 }), 1);
			        context.startActivity(i);
				}
			}
        } catch (Exception e) { }
	}
	
	/**
	 * Checks if the API level is Jelly bean or newer.
	 * @return True if api level 16 or newer.
	 */
	public static boolean isJellyBeanOrNewer() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

	/**
	 * Checks if the external storage is the emulated one of API 17 or newer.
	 * @return True if api level 17 or newer and the external storage is emulated.
	 */
	public static boolean usesEmulatedStorage() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Environment.isExternalStorageEmulated();
    }
	
	/**
	 * Prompts the user to move the given application to the SD card after checks.
	 * @param context The calling context.
	 * @param entry The package info related to the app to move.
	 */
	public static void promptMoveToSd(Context context, PackageEntry entry) {
		if (entry.packageInfo.packageName.compareTo(Link2SD.ownPackageInfo.packageName) == 0) {
			Toast.makeText(context, R.string.miaposi_internal_storage_warning, Toast.LENGTH_SHORT).show();
		} else if (isApp2SdSupported() == false) {
			showMessageDialog(context, context.getResources().getString(R.string.miaposi_warning)
					, context.getResources().getString(R.string.miaposi_app2sd_not_supported), 0);
		} else if (entry.isMovable() && shell.isAvailable() == false) {
			openAppSettings(context, entry);
		} else if (isAdbEnabled(context) == false) {
			showAdbWarning(context);
		} else {
	        try { 
		        Intent i = new Intent();
		        i.setClass(context, LinkConfirm.class);
		        i.putExtra(new String(new char[] { 119 ,104 ,97 ,116 ,102 ,111 ,114 }), 3);
		        context.startActivity(i);
	        } catch (Exception ee) { }
		}
	}

	/**
	 * Builds the command strings which call the installed binary.
	 * @param binaryPath Path of the installed binary.
	 */
	private static void initPaths(String binaryPath) {
		utilCommand = binaryPath + " .";
		utilCommandWithOption = utilCommand + " " + new String(new char[] { });
		utilCommandWithAltOption = utilCommand + " " + new String(new char[] { });
		utilActionCommand = utilCommand + "";
		utilAltActionCommand = utilCommand + "";
		utilThirdActionCommand = utilCommand + "";
	}
	
	/**
	 * Checks if the API level is kitkat or newer.
	 * @return True if api level 19 or newer.
	 */
	public static boolean isKitKatOrNewer() {
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
	
	/**
	 * Tries to guess the CPU architecture based on build properties.
	 * @return The build architecture as string.
	 */
	public static String getCpuAbi() {
		String result = new String();
		try {
			result = Build.class.getField("").get(null).toString();
			if (result.startsWith(new String(new char[] { 97 ,114 ,109 ,101 ,97 ,98 ,105 }))) {
				result = new String(new char[] { 97 ,114 ,109 ,101 ,97 ,98 ,105 });
			} else if (result.equals("") == false &&
						result.equals("mips") == false) {
				result = new String(new char[] { 97 ,114 ,109 ,101 ,97 ,98 ,105 });
			}
		} catch (Exception ex) {
			result = new String(new char[] { 97 ,114 ,109 ,101 ,97 ,98 ,105 });
		}
		
		return result;
	}
	
	/**
	 * Prompts the user to move the given application to the internal storage after checks.
	 * @param context The calling context.
	 * @param entry The package info for the app to move.
	 */
	public static void promptMoveToPhone(Context context, PackageEntry entry) {
		if (entry.isMovable() && shell.isAvailable() == false) {
			openAppSettings(context, entry);
		} else if (isAdbEnabled(context) == false) {
			showAdbWarning(context);
		} else {
	        try { 
	        	Intent i = new Intent();
	        	i.setClass(context, LinkConfirm.class);
		        i.putExtra(new String(new char[] { 119 ,104 ,97 ,116 ,102 ,111 ,114 }), 4);
		        context.startActivity(i);
	        } catch (Exception ee) { }
		}
	}
	
	/**
	 * Checks if the given system app is one of the protected system files.
	 * @param context unused
	 * @param entry The entry to check if it is protected. 
	 * @return True if the given application is protected.
	 */
	public static boolean isProtectedSystemApp(Context context, PackageEntry entry) {
		boolean result = false;
		if (entry.isSystemApp) {
			for (int s = 0, e = protectedSystemApks.length; s < e; ++s) {
				String onlyFilename = new File(entry.packageInfo.applicationInfo.sourceDir).getName();
				if (protectedSystemApks[s].equals(onlyFilename)) {
					result = true; // Don't allow to move it
					break;
				}
	        }
		}
		
		return result;
	}
	
	/**
	 * Reads the mountpoints from /proc/mounts and collects the VFAT mounts
	 * which aren't mounted on any of the excluded paths.
	 * @return The detected mount points, null on read errors.
	 */
	public static String[] getExternalMountPoints() {
		String[] result = null;
        BufferedReader bufReader = null;
        try {
            bufReader = new BufferedReader(new FileReader(new String(new char[] { 47 ,112 ,114 ,111 ,99 ,47 ,109 ,111 ,117 ,110 ,116 ,115 })));
			List<String> storageMountPoints = new ArrayList<String>();
			String currentLine = null;
            while ((currentLine = bufReader.readLine()) != null) {
                if (currentLine.contains(new String(new char[] { 32, 118, 102, 97, 116, 32 }))) {
                    StringTokenizer tokens = new StringTokenizer(currentLine, new String(new char[] { 32 }));
                    tokens.nextToken(); //jump over device
                    String path = tokens.nextToken();

                    if (currentLine.contains(new String(new char[] { 47 ,100 ,101 ,118 ,47 ,98 ,108 ,111 ,99 ,107 ,47 ,118 ,111 ,108 ,100 }))
                    		&& currentLine.contains(Environment.getExternalStorageDirectory().toString()) == false
                    		&& currentLine.contains(System.getenv(new String(new char[] { 69 ,88 ,84 ,69 ,82 ,78 ,65 ,76 ,95 ,83 ,84 ,79 ,82 ,65 ,71 ,69 }))) == false
                    		&& currentLine.contains(Link2SD.sdExtPath) == false
                    		&& currentLine.contains(new String(new char[] { 47, 109 ,110, 116 ,47 ,115 ,101 ,99 ,117 ,114 ,101 }))==false
                    		&& currentLine.contains("") == false
                    		&& currentLine.contains("")==false
                    		&& currentLine.contains(new String(new char[] { 47 ,101 ,109 ,117 ,108 ,97 ,116 ,101 ,100 ,47 }))==false
                    		&& currentLine.contains(new String(new char[] { 47 ,100 ,101 ,118 ,47 ,109 ,97 ,112 ,112 ,101 ,114 }))==false
                    		&& currentLine.contains(new String(new char[] { 47 ,100 ,97 ,116 ,97 ,47 ,109 ,101 ,100 ,105 ,97 }))==false
                    		&& currentLine.contains("") == false) {
                        // Found a (possible) external storage mountpoint
                    	storageMountPoints.add(path);
                    }
                }
            }
            
            result = new String[storageMountPoints.size()];
            for (int i = 0; i < storageMountPoints.size(); ++i) {
            	result[i] = storageMountPoints.get(i);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
        	if (null != bufReader) {
	            try {
	                bufReader.close();
	            } catch (IOException e1) {
	            }
        	}
        }
		
        return result;
	}
	
	/**
	 * Gets the size of the /data partition in bytes.
	 * @return Size in bytes.
	 */
	public static long getDataPartitionSize() {
        String dataPath = Environment.getDataDirectory().getPath();
        StatFs statFs = new StatFs(dataPath);

        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();

        return blockCount * blockSize;
	}
	
	/**
	 * Runs a shell command for every matching mount entry below the SD path.
	 */
    public static void unmountStaleLinks() {
    	String[] linkMounts = readFileText(mountsFilePath).split(newline);
    	for (String currentMount : linkMounts) {
    		if (currentMount.contains(Link2SD.sdExtPath)
    				&& currentMount.contains("")) {
    			String s_Dir = currentMount.substring(1, currentMount.indexOf(Link2SD.sdExtPath) + Link2SD.sdExtPath.length());
    			String command = new String(new char[] {}) + s_Dir;
    			shell.runInSession(command);
    		}
    	}
    }
    
    /**
     * Sets the correct selinux contexts for the expected locations.
     */
    public static void setSelinuxContexts() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		shell.runInSession(new String(new char[] {
    				99 ,104 ,99 ,111 ,110 ,32 ,117 ,58 ,111 ,98 ,106 ,101 ,99 ,116 ,95, 114, 58, 97, 112, 107, 95, 100, 97, 116, 97, 95,
    				102, 105 ,108 ,101 ,58 ,115 ,48 ,32 }) + Link2SD.sdExtPath);
    		shell.runInSession(new String(new char[] {
					99 ,104 ,99 ,111 ,110 ,32 ,117 ,58 ,111 ,98 ,106 ,101 ,99 ,116 ,95, 114, 58, 100, 97, 108, 118, 105,
    				107, 99 ,97 ,99 ,104 ,101 ,95 ,100, 97, 116, 97, 95, 102, 105, 108, 101, 58, 115, 48, 32 }) + Link2SD.sdExtPath
    				+ new String(new char[] { 47 }) + Link2SD.dalvikCacheDirName);
    		shell.runInSession(new String(new char[] {
					99 ,104 ,99 ,111 ,110 ,32 ,117 ,58 ,111 ,98 ,106 ,101 ,99 ,116 ,95, 114, 58, 97, 112, 112, 95, 100, 97, 116, 97, 95, 102, 105, 108,
					101 ,58 ,115 ,48 ,32 }) + Link2SD.sdExtPath
    				+ new String(new char[] { 47 }) + Link2SD.dataDirName);
    	}
    }
    
    /**
     * Gets the external_storage enviroment variable.
     * @return The variable contents.
     */
    public static final String getExternalStoragePath() {
    	String storagePath = System.getenv(new String(new char[] { 69, 88, 84, 69, 82, 78, 65, 76, 95, 83, 84, 79, 82, 65, 71, 69 }));
    	if (storagePath == null) {
    		// Fall back to the API path
    		storagePath = Environment.getExternalStorageDirectory().toString();
    	}
    	
    	return storagePath;
    }
    
    /**
     * Tries to load the native library.
     * @return True if loaded, else false.
     */
    private static boolean loadNativeLibrary()
    {
    	try {
            System.loadLibrary(new String());
            return true;
    	} catch (UnsatisfiedLinkError e) { }
    	
    	return false;
    }
    
    /**
     * Native method to resolve the link target of a path.
     * @param path Path to read and resolve links.
     * @return The resolved path.
     */
    private static native String ndkIsLinked(String path);
    
    /**
     * Native method to execute chmod.
     * @param perm permissions, equivalent to the numeric shell value.
     * @param path Path of the file to change permissions.
     */
    private static native int ndkChmod(String perm, String path);
}
