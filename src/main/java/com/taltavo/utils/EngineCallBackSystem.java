/*
 * Forwards named events from the Java side to one engine-side receiver: callers fetch the shared
 * instance and call callToUnity, which passes the name and parameter to the EngineCallback most
 * recently set.
 */
package com.taltavo.utils;

public class EngineCallBackSystem 
{
	private static EngineCallBackSystem instance = new EngineCallBackSystem();
	
	EngineCallback engineCallback;
	
	private EngineCallBackSystem() {}
	
	public static EngineCallBackSystem getInstance() { return instance; }
	
	public EngineCallback getEngineCallback() { return engineCallback; }
	
	public void setEngineCallback(EngineCallback _engineCallback) { this.engineCallback = _engineCallback; }
	
	public void callToUnity(String _funcName, Object _param) 
	{ 	
		// Events raised before a callback is set, or after null is set, are dropped rather than
		// queued.
		if(engineCallback != null)
			engineCallback.platformToUnity(_funcName, _param);
	}
	
	private void callToPlatform(String _funcName, Object _param) {}
	
	public interface EngineCallback
	{
		public void platformToUnity(String _funcName, Object _param);
	}
}
