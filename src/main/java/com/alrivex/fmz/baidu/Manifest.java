/*
 * Defines the app's custom push-message permission name as a single string constant.
 */
package com.alrivex.fmz.baidu;

public final class Manifest {
	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.alrivex.fmz.baidu.permission.JPUSH_MESSAGE";
	}
}
