/*
 * Static wrappers over android.util.Log that attach one fixed tag to every message, so all SDK
 * output can be filtered together. Each level has a plain form and a form that also logs a
 * Throwable's stack trace.
 */
package com.veltevio.trylive.utils;

import android.util.Log;

public class Logger {
	
	/**
	 * Tag shared by every method, which lets logcat filter on it, for example with adb logcat -s
	 * TryLive_SDK.
	 */
	private static final String TRYLIVE_SDK_TAG = "TryLive_SDK";
	
	public static void LogError(String message)
	{
		Log.e(TRYLIVE_SDK_TAG, message);
	}
	
	public static void LogWarning(String message)
	{
		Log.w(TRYLIVE_SDK_TAG, message);
	}
	
	public static void LogInfo(String message)
	{
		Log.i(TRYLIVE_SDK_TAG, message);
	}
	
	public static void LogVerbose(String message)
	{
		Log.v(TRYLIVE_SDK_TAG, message);
	}
	
	public static void LogDebug(String message)
	{
		Log.d(TRYLIVE_SDK_TAG, message);
	}
	
	public static void LogError(String message, Throwable tr)
	{
		Log.e(TRYLIVE_SDK_TAG, message, tr);
	}
	
	public static void LogWarning(String message, Throwable tr)
	{
		Log.w(TRYLIVE_SDK_TAG, message, tr);
	}
	
	public static void LogInfo(String message, Throwable tr)
	{
		Log.i(TRYLIVE_SDK_TAG, message, tr);
	}
	
	public static void LogVerbose(String message, Throwable tr)
	{
		Log.v(TRYLIVE_SDK_TAG, message, tr);
	}
	
	public static void LogDebug(String message, Throwable tr)
	{
		Log.d(TRYLIVE_SDK_TAG, message, tr);
	}

	
	
}
