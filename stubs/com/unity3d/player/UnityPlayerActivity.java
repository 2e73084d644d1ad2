// Stand-in for Unity's player activity: Unity is not rebuilt here. A plain Activity, so that
// MainActivity runs under Robolectric as Android starts it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
