/*
 * Adds nothing to UnityPlayerNativeActivity, so it behaves exactly like that activity.
 */
package com.alrivex.fmz.baidu;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
}
