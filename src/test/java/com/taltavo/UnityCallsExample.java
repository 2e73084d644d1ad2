package com.taltavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltavo.utils.EngineCallBackSystem;
import com.taltavo.utils.NativeUtility;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part and no more: starts MainActivity, sets a callback that prints each event, and
 * calls the NativeUtility statics named by -Dcalls (calls split by ';', arguments by '|'), printing
 * what each returns. An Object parameter gets the activity, as Unity passes its current activity.
 * Not a test: run it with mvn -q test -Dtest=UnityCallsExample -Dcalls='getSDKVersion;isPermissionAllowed|storage'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallsExample
{
	@Test
	public void run() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		EngineCallBackSystem.getInstance().setEngineCallback((name, param) -> System.out.println("event: " + name));
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isEmpty()) continue;
			String[] words = call.split("\\|", -1);
			Method method = Arrays.stream(NativeUtility.class.getMethods())
					.filter(m -> m.getName().equals(words[0])).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no NativeUtility." + words[0]));
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0, next = 1; i < types.length; i++) {
				if (types[i] == Object.class) args[i] = activity;
				else if (types[i] == int.class) args[i] = Integer.parseInt(words[next++]);
				else if (types[i] == boolean.class) args[i] = Boolean.parseBoolean(words[next++]);
				else args[i] = words[next++];
			}
			Object result = method.invoke(null, args);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(call + " -> " + (method.getReturnType() == void.class ? "(void)" : result));
		}
	}
}
