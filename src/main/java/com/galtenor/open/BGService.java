/*
 * Runs an Android background service that turns start intents into numbered messages for a
 * BgServiceHandler on its own HandlerThread. It tracks outstanding work in two static counters: an
 * anonymous count and a set of class-plus-code keys. Work is counted before it is queued and
 * uncounted when it ends. Whenever both counters are empty, messages 4 and 3 are posted after 5
 * and 10 seconds. onCreate builds the handler, checkers, connectivity receiver and SDK that later
 * calls rely on.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.HashSet;
import java.util.Set;

public class BGService extends Service implements TaskCallback {
	// 运行中的任务的编号，用来确定是否可以停用服务
	private static int busyCount = 0;
	// 运行中的指定任务列表
	private static Set busyKeys = new HashSet();
	public static int startMode = Service.START_STICKY; 
	private int lastStartId = 0;
	private IBinder binder;
	boolean checking = false;
	UpdateChecker updateChecker;
	DownloadComponentService downloadService;
	private BgServiceHandler handler;
	private Looper looper;
	private Context context;
	private StatusReceiver receiver;
	ConnectivityManager connectivityManager;
	private GameSdk sdk;

	// 发送延迟消息，如果msg不为3或4，同时将该消息记为运行中的任务
	private void sendDelayedMessage(final int msg, final int timeout) {
		if ((msg != 3) && (msg != 4))
			addTaskWithPriority(this, msg);
		// Dropping any pending copy first means a repeated idle transition restarts the delay
		// instead of queuing a second message; arg2 of 1 marks a delayed message, while dispatched
		// ones carry 0.
		this.handler.removeMessages(msg);
		Message newMsg = this.handler.obtainMessage(msg);
		newMsg.arg2 = 1;
		this.handler.sendMessageDelayed(newMsg, timeout);
	}

	// 在onStartCommand中被调用，将消息交给处理线程
	private void dispatchMessage(final int msg, final int startId, final Intent intent) {
		// Counts the queued message as busy until a matching removeTask, so the idle messages are
		// not scheduled while it waits in the queue.
		addTask(this);
		Log.d("BGService", "handleMsg msg=" + msg);
		Message newMsg = this.handler.obtainMessage(msg, intent);
		newMsg.arg1 = startId;
		newMsg.arg2 = 0;
		this.handler.sendMessage(newMsg);
	}

	// 返回当前BGService是否忙
	public static boolean isBusy() {
		return (busyCount > 0) || (!busyKeys.isEmpty());
	}

	@Override
	public final synchronized void addTask(final Object o) {
		++busyCount;
		Log.d("BGService", "add o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyKeys.size()));
	}

	@Override
	public final synchronized void addTaskWithPriority(final Object o, final int c) {
		// Key is class name plus code, e.g. "com.galtenor.open.BGService2"; repeated adds
		// collapse into one entry.
		String key = o.getClass().getName() + String.valueOf(c);
		busyKeys.add(key);
		Log.d("BGService", "add msg=" + key + ", busyCount=" + (busyCount + busyKeys.size()));
	}

	@Override
	public final synchronized void removeTask(final Object o) {
		--busyCount;
		Log.d("BGService", "remove o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyKeys.size()));
		// Once the count reaches zero and no keys remain, message 4 is posted after 5000 ms and
		// message 3 after 10000 ms.
		if (!isBusy()) {
			sendDelayedMessage(4, 5000);
			sendDelayedMessage(3, 10000);
		}
	}

	@Override
	public final synchronized void removeTaskWithPriority(final Object o, final int c) {
		String key = o.getClass().getName() + String.valueOf(c);
		// Only a key that was present triggers the idle check, so removing the same key again
		// changes nothing.
		if (busyKeys.contains(key)) {
			busyKeys.remove(key);
			Log.d("BGService", "remove msg=" + key + ", busyCount=" + (busyCount + busyKeys.size()));
			if (!isBusy()) {
				sendDelayedMessage(4, 5000);
				sendDelayedMessage(3, 10000);
			}
		}
	}

	public BGService() {
		this.binder = new BGServiceBinder(this);
	}

	@Override
	public IBinder onBind(final Intent paramIntent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		this.connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		HandlerThread handlerThread = new HandlerThread("BGService");
		handlerThread.start();
		this.looper = handlerThread.getLooper();
		this.handler = new BgServiceHandler(this, this.looper);
		this.context = getApplicationContext();
		VersionManager.getInstance().setContext(this.context);
		updateChecker = new UpdateChecker(this, this.context);
	    downloadService = new DownloadComponentService(this, this.context);
		this.receiver = new StatusReceiver(this);
		// Listens for connectivity changes; onDestroy unregisters it and nulls the field so it is
		// not unregistered twice.
		registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    sdk = GameSdk.getInstance();
        sdk.sdkInit(getApplicationContext());
        // 启动时清掉状态标志
		VersionManager.getInstance().clearConveyingMarker();
	}

	@Override
	public void onDestroy() {
		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
			this.receiver = null;
		}
		// Quitting the looper ends the handler thread and discards messages still pending,
		// including delayed idle ones.
		this.looper.quit();
	}

	@Override
	public void onRebind(final Intent paramIntent) {
		super.onRebind(paramIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Brackets the whole call. For example, busyCount 0 becomes 1 here, 2 after a dispatch,
		// and 1 at the end, so the service stays busy; with no dispatch it returns to 0 and the
		// idle messages are scheduled.
		addTask(this);
		if ((intent == null) || (intent.getAction() == null)) {
			removeTask(this);
			return Service.START_STICKY;
		}
		final String action = intent.getAction();
		final String pn = context.getPackageName();
		Log.d("BGService", "onStartCommand action=" + action);
		// Sent for every start that has an action, before the action is matched, so unknown
		// actions still send it but dispatch nothing.
		this.sendBroadcast(new Intent(pn + ".action.bindreq"));
		if (intent.getAction().equals("com.galtenor.open.action.gameverchk")) {
			dispatchMessage(1, startId, intent);
		} else if (intent.getAction().equals("com.galtenor.open.action.apkverchk")) {
			dispatchMessage(2, startId, intent);
		}else if(intent.getAction().equals("com.galtenor.open.action.dmchk")){
			//Download Manager
			dispatchMessage(5, startId, intent);
		}
		removeTask(this);
		return Service.START_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		return super.onUnbind(intent);
	}



}
