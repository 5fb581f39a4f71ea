/*
 * Wraps a context and also keeps it as baseContext, which CheckRunnable uses for the package name.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.ContextWrapper;

class ServiceBase extends ContextWrapper {
	final Context baseContext;

	ServiceBase(Context context) {
		super(context);
		baseContext = context;
	}
}
