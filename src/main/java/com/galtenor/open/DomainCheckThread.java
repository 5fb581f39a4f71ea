/*
 * Background thread that asks VersionManager for a spare domain, registering itself with the
 * service as a running task before the query and removing itself once the query returns.
 */
package com.galtenor.open;

import android.util.Log;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class DomainCheckThread extends Thread {

	final BGService service;

	DomainCheckThread(BGService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Log.d("BGService", "checkDomain entered @" + this);
		service.addTask(this);

		BasicHttpParams params = new BasicHttpParams();
		// Both the connect timeout and the socket timeout are 60,000 ms, so a stalled query can
		// hold this thread for about a minute in each phase.
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		VersionManager.getInstance().querySpareDomain(params);

		service.removeTask(this);
	}
}
