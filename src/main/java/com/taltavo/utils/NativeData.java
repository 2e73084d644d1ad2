/*
 * Holds the running MainActivity in static state for the static helpers; getActivity returns null
 * until setActivity runs, and setActivity throws on null.
 */
package com.taltavo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltavo.MainActivity;

public class NativeData 
{
	private static MainActivity currActivity;
	
	private static SharedPreferences preferences;
	
	public static MainActivity getActivity()
	{
		return currActivity;
	}
	
	public static void setActivity(MainActivity _currActivity)
	{
		currActivity = _currActivity;

		preferences = currActivity.getPreferences(Context.MODE_PRIVATE);
	}
	
}
