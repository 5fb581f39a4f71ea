/*
 * The service pairs each add with a remove, and the priority forms key the entry by an int code,
 * as BgServiceHandler and CheckRunnable use them.
 */
package com.galtenor.open;

/**
 * Counts the work under way, so that the service knows when it is idle.
 */
interface TaskCallback {
	void addTask(Object o);

	void addTaskWithPriority(Object o, int c);

	void removeTask(Object o);

	void removeTaskWithPriority(Object o, int c);
}
