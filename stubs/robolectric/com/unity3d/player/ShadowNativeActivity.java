package com.unity3d.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the Unity engine's native loader. NativeActivity.onCreate loads the engine's
 * native library through the dex class loader that only a device has; on the JVM host this
 * shadow loads nothing and goes on with Activity.onCreate, so that the game activity's own
 * onCreate runs whole. Registered for every test in robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
	@RealObject
	private NativeActivity realNativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("Unity", "engine's native code: stand-in, nothing loaded");
		// Runs Activity's own onCreate body rather than NativeActivity's. That skips
		// NativeActivity's window surface and input queue setup as well as the library load,
		// unlike on a device.
		reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
