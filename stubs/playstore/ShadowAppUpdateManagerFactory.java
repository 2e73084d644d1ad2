// Stand-in for the Play Store, which this host lacks: a Robolectric shadow of AppUpdateManagerFactory
// that hands out the app-update library's own FakeAppUpdateManager, one shared for each application
// (so a new one for each test). Like any new fake it reports no update until a test's own call sets one.
package playstore;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory
{
	private static Context application;
	private static FakeAppUpdateManager manager;

	@Implementation
	public static AppUpdateManager create(Context context)
	{
		if (manager == null || application != context.getApplicationContext()) {
			application = context.getApplicationContext();
			manager = new FakeAppUpdateManager(application);
		}
		return manager;
	}
}
