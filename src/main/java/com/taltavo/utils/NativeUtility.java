/*
 * Static helpers called from the engine side: permission checks and requests keyed by short names,
 * system settings screens, usage access, a download path, and pass-throughs to in-app update and
 * chess engine code. Most reach the activity through NativeData, so NativeData.setActivity must
 * already have run.
 */
package com.taltavo.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class NativeUtility {

	/**
	 * Request codes for single-permission requests, letting a result be matched to what was asked;
	 * they equal the activity's constants.
	 */
	private static int PERMISSION_CODE_STORAGE =23;
	private static int PERMISSION_CODE_LOCATION =24;
	private static int PERMISSION_CODE_DEVICEINFO =25;

	public static boolean isUnknownSourceInstallPermissionAllowed() {
		boolean result;

		// From API 26 the per-app install permission replaces the global setting, so the package
		// manager answers; earlier versions read the system-wide unknown-sources flag.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			result = NativeData.getActivity().getPackageManager().canRequestPackageInstalls();
		}
		else
		{
			result = false;
			// A missing setting leaves result false, so the method reports not allowed instead of
			// failing.
			try {
				if (Settings.Secure.getInt(NativeData.getActivity().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1)
				{
					result = true;
				}
			} catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
			}
		}

		return result;
	}

	public static void openUnknownSourceInstallSettings()
	{
		Intent intent;

		// On API 26 and later the package URI opens the install-sources screen for this app alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
			Uri uri = Uri.fromParts("package", NativeData.getActivity().getPackageName(), null);
			intent.setData(uri);
		}
		else
		{
			// The security settings screen takes no data, and no screen matches it with one.
			intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		}

		NativeData.getActivity().startActivity(intent);
	}

	public static boolean isPermissionAllowed(String permissionName) {
		// Unknown permission names are treated as granted
		int result = PackageManager.PERMISSION_GRANTED;

		// Matching uses equals, so "Storage" matches no branch and yields true, and a null name
		// throws.
		if (permissionName.equals("storage")) {
			result = ContextCompat.checkSelfPermission(NativeData.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else if (permissionName.equals("location")) {
			result = ContextCompat.checkSelfPermission(NativeData.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		}else if (permissionName.equals("deviceid")) {
			result = ContextCompat.checkSelfPermission(NativeData.getActivity(), Manifest.permission.READ_PHONE_STATE);
		}

		return (result == PackageManager.PERMISSION_GRANTED);
	}

	public static void openAppUsageSettings()
	{
		Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
		NativeData.getActivity().startActivity(intent);
	}

	public static boolean checkUsageRights()
	{
		AppOpsManager appops = (AppOpsManager)NativeData.getActivity().getSystemService(Context.APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts; every other mode, MODE_DEFAULT included, yields false.
		int mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), NativeData.getActivity().getPackageName());
		return (mode == AppOpsManager.MODE_ALLOWED);
	}

	/**
	 * These forward to the activity's in-app update methods; outcomes arrive later as callToUnity
	 * events, not return values.
	 */
	public static void checkForInAppUpdate()
	{
		NativeData.getActivity().checkForInAppUpdate();
	}

	public static void callInAppUpdate(boolean _isImmediate)
	{
		NativeData.getActivity().callInAppUpdate(_isImmediate);
	}

	public static void installDownloadedInAppUpdate()
	{
		NativeData.getActivity().installDownloadedInAppUpdate();
	}

	public static void requestMultiplePermissions() {
		String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE};
		// Both permissions go in one request under code 1, which matches none of the
		// single-permission codes.
		ActivityCompat.requestPermissions(NativeData.getActivity(),permissions,1 );
	}

	public static void requestSinglePermission(String permissionName){

		// Already granted permissions and unrecognised names send no request.
		if (!isPermissionAllowed(permissionName)){
			if (permissionName.equals("storage")) {
				ActivityCompat.requestPermissions(NativeData.getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_CODE_STORAGE );
			} else if (permissionName.equals("location")) {
				ActivityCompat.requestPermissions(NativeData.getActivity(),new String[]{Manifest.permission.ACCESS_FINE_LOCATION},PERMISSION_CODE_LOCATION );
			}else if (permissionName.equals("deviceid")) {
				ActivityCompat.requestPermissions(NativeData.getActivity(),new String[]{Manifest.permission.READ_PHONE_STATE},PERMISSION_CODE_DEVICEINFO );
			}
		}

	}

	public static String getDownloadDirectoryPath(Object _context)
	{
		String downloadDirPath = "";

		// Without mounted external storage an empty path comes back; the context must be an
		// Activity or the cast throws ClassCastException.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			downloadDirPath = ((Activity)_context).getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		}

		return downloadDirPath;
	}

	public static int getSDKVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * copyStockfishEngine has to run before getEvalScore so the executable exists at the returned
	 * location.
	 */
	public static void copyStockfishEngine() {  StockfishHandling.getInstance().copyStockfishEngine();   }

	public static String getStockfishEngineLocation() {    return StockfishHandling.getInstance().getStockfishEngineLocation();      }

	public static String getEvalScore(String fen, String history, int rating) {    return StockfishHandling.getInstance().getEvalScore(fen, history, rating);    }

}
