package com.taltavo;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.taltavo.utils.EngineCallBackSystem;
import com.taltavo.utils.NativeData;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

/**
 * Unity host activity that also runs the Play in-app update flow and reports each outcome to Unity
 * as a named callback.
 */
public class MainActivity extends UnityPlayerActivity
{
	private static int PERMISSION_CODE_STORAGE = 23;
	private static int PERMISSION_CODE_LOCATION = 24;
	private static int PERMISSION_CODE_DEVICEINFO = 25;
	private static int APP_UPDATE_REQUEST_CODE = 26;
	private AppUpdateManager appUpdateManager = null;
	private AppUpdateInfo appUpdateInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered first so that every NativeUtility static call resolves to this activity.
		NativeData.setActivity(this);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		//Handle In App Update Scenario
		if (requestCode == APP_UPDATE_REQUEST_CODE)
		{
			// Any other result, including RESULT_OK, is reported to Unity as started.
			if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
				//(In-app update failed)
				EngineCallBackSystem.getInstance().callToUnity("inAppUpdateFailed",null);
			} else if (resultCode == RESULT_CANCELED) {
				//(In-app update cancelled)
				EngineCallBackSystem.getInstance().callToUnity("inAppUpdateCancelled",null);
			} else {
				//(In-app update started)
				EngineCallBackSystem.getInstance().callToUnity("inAppUpdateStarted",null);
			}
		}
	}
	
	public void checkForInAppUpdate()
	{
		// A new manager is created on every call. onResume checks this field for null, so it only
		// polls after this has run.
		appUpdateManager = AppUpdateManagerFactory.create(this);
		// Request the current update info.
		Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
		appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
						// Cached for callInAppUpdate, which has to receive the info from this
						// manager's latest query.
						this.appUpdateInfo = appUpdateInfo;
						//In-App Update Request
						if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
							EngineCallBackSystem.getInstance().callToUnity("inAppUpdateAvailable",null);
						} else {
							//No in-app update available
							EngineCallBackSystem.getInstance().callToUnity("inAppUpdateNotAvailable",null);
						}
				});
	}
	
	/**
	 * Requires a completed checkForInAppUpdate first; before that, appUpdateManager or
	 * appUpdateInfo is null. Each call registers the install listener again; it captures nothing, so
	 * it is one and the same listener, which the manager holds once, and one download is reported once.
	 */
	public void callInAppUpdate(boolean _isImmediate)
	{
		try {
			appUpdateManager.startUpdateFlowForResult(
					//It's Important to Use the right AppUpdateInfo
					appUpdateInfo,
					// Depending on the type of update, pass either AppUpdateType.FLEXIBLE or AppUpdateType.IMMEDIATE 
					// for the 3rd argument.
					_isImmediate ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE,
					// The current activity making the update request.
					this,
					// Include a request code to later monitor this update request.
					APP_UPDATE_REQUEST_CODE);

			//Register listener for download completion
			InstallStateUpdatedListener listener = installState -> {
				// Only DOWNLOADED is forwarded. Installing still needs
				// installDownloadedInAppUpdate.
				if (installState.installStatus() == InstallStatus.DOWNLOADED) {
					//Download Complete
					EngineCallBackSystem.getInstance().callToUnity("inAppUpdateDownloadComplete",null);
				}
			};
			appUpdateManager.registerListener(listener);
			
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			//In-App Update initiation failed
			EngineCallBackSystem.getInstance().callToUnity("inAppUpdateFailed",null);
		}
	}
	
	/**
	 * Finishes a flexible update after it has downloaded. Needs appUpdateManager to be set.
	 */
	public void installDownloadedInAppUpdate() {
        appUpdateManager.completeUpdate();
    }
	
	//Resume a running update or report a downloaded one
	@Override
	protected void onResume() {
		super.onResume();
		// Stays null until checkForInAppUpdate runs, so no update check happens on resume before
		// that.
		if (appUpdateManager != null) {
			appUpdateManager
					.getAppUpdateInfo()
					.addOnSuccessListener(
							appUpdateInfo -> {
								this.appUpdateInfo = appUpdateInfo;
								//If an in-app update is already running, resume the update.
								if (appUpdateInfo.updateAvailability()
										== UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
									// Always resumed as an immediate update, whichever type was
									// first chosen.
									callInAppUpdate(true);
								}
								else if (this.appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
									//Download Complete
									EngineCallBackSystem.getInstance().callToUnity("inAppUpdateDownloadComplete",null);
								}
							});
		}
	}
}
