/*
 * These tests drive MainActivity under Robolectric and record each event name that the engine
 * callback receives, then check the order or count of those events. Each test builds a new
 * activity, installs the recording callback and takes the FakeAppUpdateManager that the factory
 * shadow keeps for this application. The update tests move that manager through availability,
 * acceptance and download. Between steps they drain the main looper, so that queued update
 * callbacks reach the list before any assertion.
 */
package com.taltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.taltavo.utils.EngineCallBackSystem;
import com.taltavo.utils.NativeData;
import com.taltavo.utils.NativeUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start and the in-app update flow, through the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Holds names in arrival order and drops the parameters; duplicates are kept so that count()
	 * can find an event sent twice.
	 */
	private final List<String> events = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private FakeAppUpdateManager store;

	@Before
	public void start()
	{
		// setup() runs the activity through create and resume before the callback below exists, so
		// no event sent during start-up lands in the list.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		EngineCallBackSystem.getInstance().setEngineCallback((name, param) -> events.add(name));
		// The cast holds because the factory shadow returns one FakeAppUpdateManager per
		// application context, which is the same instance for each call made during this test.
		store = (FakeAppUpdateManager) AppUpdateManagerFactory.create(activity);
	}

	/**
	 * Runs every task queued on the main looper, which is where the update manager's listeners and
	 * task results are delivered.
	 */
	private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private int count(String event) { return Collections.frequency(events, event); }

	@Test
	public void startRegistersTheActivityAndForwardsEventsOnlyToASetCallback()
	{
		assertSame(activity, NativeData.getActivity());
		EngineCallBackSystem.getInstance().callToUnity("hello", null);
		// After the callback is cleared, the next call must neither reach the list nor throw, so
		// the list keeps only "hello".
		EngineCallBackSystem.getInstance().setEngineCallback(null);
		EngineCallBackSystem.getInstance().callToUnity("dropped", null);
		assertEquals(List.of("hello"), events);
	}

	@Test
	public void checkReportsWhetherAnUpdateIsAvailable()
	{
		// A new FakeAppUpdateManager lists no update, so the first check reports not available;
		// only after setUpdateAvailable(2) does the second check report one.
		NativeUtility.checkForInAppUpdate();
		idle();
		store.setUpdateAvailable(2);
		NativeUtility.checkForInAppUpdate();
		idle();
		assertEquals(List.of("inAppUpdateNotAvailable", "inAppUpdateAvailable"), events);
	}

	private void downloadFlexibleUpdate()
	{
		store.setUpdateAvailable(2);
		NativeUtility.checkForInAppUpdate();
		idle();
		NativeUtility.callInAppUpdate(false);
		// The second call is deliberate: the test that uses this helper expects one
		// download-complete event, so a repeated call must not add a second listener.
		NativeUtility.callInAppUpdate(false);
		store.userAcceptsUpdate();
		store.downloadStarts();
		store.downloadCompletes();
		idle();
	}

	@Test
	public void runReportsOneDownloadOnceAndEachFlowResult()
	{
		downloadFlexibleUpdate();
		assertEquals(1, count("inAppUpdateDownloadComplete"));

		events.clear();
		// 26 is the request code these tests use for the update flow; the three result codes are
		// expected to map, in order, to failed, cancelled and started.
		activity.onActivityResult(26, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null);
		activity.onActivityResult(26, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(26, Activity.RESULT_OK, null);
		assertEquals(List.of("inAppUpdateFailed", "inAppUpdateCancelled", "inAppUpdateStarted"), events);
	}

	@Test
	public void installCompletesTheDownloadedUpdate()
	{
		downloadFlexibleUpdate();
		NativeUtility.installDownloadedInAppUpdate();
		assertTrue(store.isInstallSplashScreenVisible());
	}

	@Test
	public void resumeReportsADownloadedUpdate()
	{
		downloadFlexibleUpdate();
		// The store then lists no newer update, with the download still waiting to be installed.
		store.setUpdateNotAvailable();
		controller.pause().resume();
		idle();
		// One event comes from the download itself and a second from onResume finding the
		// downloaded update, so the expected count is 2.
		assertEquals(2, count("inAppUpdateDownloadComplete"));
	}

	@Test
	public void resumeResumesAnUpdateInProgress() throws Exception
	{
		// An update that the store already runs, started before this activity registered a listener.
		store.setUpdateAvailable(2);
		// The flow is started on the manager directly, not through NativeUtility, so at this point
		// the activity has no listener for this download.
		store.startUpdateFlowForResult(store.getAppUpdateInfo().getResult(), AppUpdateType.FLEXIBLE, activity, 26);
		store.userAcceptsUpdate();
		NativeUtility.checkForInAppUpdate();
		idle();
		controller.pause().resume();
		idle();
		// Only the update flow that onResume starts again registers the listener that hears this.
		store.downloadStarts();
		store.downloadCompletes();
		idle();
		assertEquals(1, count("inAppUpdateDownloadComplete"));
	}
}
