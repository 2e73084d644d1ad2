/*
 * These tests call the device statics that NativeUtility exposes, after Robolectric shadows have
 * set the permissions, app ops, package manager state and storage state they read. Each test first
 * builds MainActivity, because most of the statics take no activity argument. The test also keeps
 * that activity's ShadowActivity, which records the intents started and the permissions requested.
 * The tests then check these recorded intents and requests, so a change to the request codes, the
 * order of permissions or the intent data breaks them.
 */
package com.taltavo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.taltavo.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The device statics that Unity calls, with Robolectric setting the device's state. */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilityTest
{
	private MainActivity activity;
	/**
	 * Records started intents and the last permission request, which the tests read back with
	 * getNextStartedActivity and getLastRequestedPermission.
	 */
	private ShadowActivity shadow;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadow = shadowOf(activity);
	}

	@Test
	public void unknownSourcesAreAllowedOnlyOnceThePackageManagerLetsTheAppInstall()
	{
		// The package manager shadow starts with canRequestPackageInstalls false, so the check is
		// false until the shadow allows it.
		assertFalse(NativeUtility.isUnknownSourceInstallPermissionAllowed());
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		assertTrue(NativeUtility.isUnknownSourceInstallPermissionAllowed());

		NativeUtility.openUnknownSourceInstallSettings();
		Intent opened = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.getAction());
		// The data URI carries this app's package name, so the settings screen opens for this app
		// only.
		assertEquals("package:com.taltavo.chessera", opened.getDataString());

		// Below Android 8 the security screen opens; it takes no data, so it is sent none.
		ComponentName security = new ComponentName("com.android.settings", "com.android.settings.SecuritySettings");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(security);
		IntentFilter filter = new IntentFilter(Settings.ACTION_SECURITY_SETTINGS);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(security, filter);
		// With checkActivities on, startActivity throws when no activity matches the intent. The
		// filter above declares no data, so an intent with a data URI would not match it, and the
		// call fails.
		shadowOf(activity.getApplication()).checkActivities(true);
		int sdk = Build.VERSION.SDK_INT;
		// Sets SDK_INT to 25 so the pre-Android-8 branch runs. The finally restores the real level
		// even if the call throws, so later tests still see the true level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			NativeUtility.openUnknownSourceInstallSettings();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		opened = shadow.getNextStartedActivity();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, opened.getAction());
		assertNull(opened.getData());
	}

	@Test
	public void permissionsAreAskedForOnlyWhileNotGranted()
	{
		// An unknown permission name is treated as allowed, and no request is made for it.
		NativeUtility.requestSinglePermission("nosuch");
		assertTrue(NativeUtility.isPermissionAllowed("nosuch"));
		assertNull(shadow.getLastRequestedPermission());

		assertFalse(NativeUtility.isPermissionAllowed("storage"));
		NativeUtility.requestSinglePermission("storage");
		ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
		assertEquals(23, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(NativeUtility.isPermissionAllowed("storage"));
		NativeUtility.requestSinglePermission("storage");
		// Once storage is granted the method sends no new request, so the last request is still
		// the same object.
		assertSame(asked, shadow.getLastRequestedPermission());

		assertFalse(NativeUtility.isPermissionAllowed("deviceid"));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(NativeUtility.isPermissionAllowed("deviceid"));

		NativeUtility.requestMultiplePermissions();
		asked = shadow.getLastRequestedPermission();
		// Multiple requests use code 1, not 23. Both permissions were granted above, yet both are
		// still asked for in this order, so this call skips no permission that is already granted.
		assertEquals(1, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
				asked.requestedPermissions);
	}

	@Test
	public void usageRightsHoldOnlyWhileTheAppOpIsAllowed()
	{
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
		// Only MODE_ALLOWED counts, so MODE_DEFAULT for the usage-stats op gives false.
		assertFalse(NativeUtility.checkUsageRights());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertTrue(NativeUtility.checkUsageRights());

		NativeUtility.openAppUsageSettings();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadow.getNextStartedActivity().getAction());
	}

	@Test
	public void downloadFolderIsTheAppsOwnWhileStorageIsMounted()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// When external storage is not mounted the result is an empty string, not null.
		assertEquals("", NativeUtility.getDownloadDirectoryPath(activity));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(),
				NativeUtility.getDownloadDirectoryPath(activity));
	}

	@Test
	public void sdkVersionIsTheRunningApiLevel()
	{
		// 35 is the API level that Robolectric emulates for this class, so a change to that level
		// changes this value.
		assertEquals(35, NativeUtility.getSDKVersion());
	}
}
