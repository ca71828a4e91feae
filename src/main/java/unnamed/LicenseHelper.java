/*
 * Checks that the package named by CommonHelper.defaultText is installed, enabled and signed as
 * expected, then sends a broadcast to that package's LicenseCheckReceiver. Each failed check sends
 * message 21 to the UI handler, if there is one, and stops there. The requested flag is reset to
 * false at the start of each request and read or written only under a shared lock.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

import java.io.File;
import java.security.MessageDigest;

public final class LicenseHelper {
	
	/**
	 * Read and written only through setRequested and getRequested, which both synchronize on lock.
	 */
	private static boolean requested = false;
	private static final Object lock = new Object();
	
	public static void requestLicense(final Context context) {
		
		PackageManager packageManager = context.getPackageManager();
		setRequested(false);
		
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(CommonHelper.defaultText, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			if (Link2SD.uiHandler != null)
				Link2SD.uiHandler.sendEmptyMessage(21);
			return;
		}
		
		// Enabled settings 0 and 1 are the DEFAULT and ENABLED component states; any disabled
		// state fails the check.
		boolean packageChecked = packageInfo.applicationInfo.enabled
				&& (packageManager.getApplicationEnabledSetting(packageInfo.applicationInfo.packageName) == 0
					|| packageManager.getApplicationEnabledSetting(packageInfo.applicationInfo.packageName) == 1);
		
		if (!packageChecked) {
			if (Link2SD.uiHandler != null)
				Link2SD.uiHandler.sendEmptyMessage(21);
			return;
		}
		
		boolean signatureVerified = verifySignature(packageInfo);
		if (!signatureVerified) {
			if (Link2SD.uiHandler != null)
				Link2SD.uiHandler.sendEmptyMessage(21);
			return;
		}
		
		Intent licenseCheck = new Intent();
		licenseCheck.setAction("com.buak.intent.action.LICENSE_REQUEST");
		// The receiver is the package name plus ".LicenseCheckReceiver", so the broadcast is
		// explicit to that one class.
		licenseCheck.setClassName(packageInfo.packageName, packageInfo.packageName + ".LicenseCheckReceiver");
		context.sendBroadcast(licenseCheck);
		
		return;
		
	}
	
	public static void setRequested(boolean status) {
		synchronized (lock) {
			LicenseHelper.requested = status;
		}
		return;
	}
	
	public static boolean getRequested() {
		synchronized (lock) {
			return LicenseHelper.requested;
		}
	}
	
	/**
	 * Hashes the first signature, hex-encodes the digest and compares it with the expected string.
	 * Any exception leaves the result false.
	 */
	public static boolean verifySignature(PackageInfo packageInfo) {
		
		boolean signatureVerified = false;
		
		String expectedSignature = new String(new char[]{});
		
		String sourceDir = packageInfo.applicationInfo.sourceDir;
		// Drops the first character and the trailing "apk", then appends "odex". For example,
		// "/data/app/x.apk" becomes "data/app/x.odex", a path relative to the working directory.
		String odexPath = sourceDir.substring(1, sourceDir.length()-3) + "odex";
		
		// only checked when no odex file sits beside the apk; otherwise the check fails
		File odexFile = new File(odexPath);
		if (!odexFile.exists()) {
			try {
				byte[] rawSignature = packageInfo.signatures[0].toByteArray();
				String rawText = CommonHelper.toHex(MessageDigest.
						getInstance("").digest(rawSignature));
				if (rawText.compareTo(expectedSignature) == 0)
					signatureVerified = true;
			} catch (Exception e) {}
		}
		
		return signatureVerified;
		
	}
	
}
