/*
 * Lets a result listener be submitted as a Callable. call delegates to onWorkerThread, whose
 * return value becomes the task's result, while the OnResultListener hooks handle delivery.
 */
package com.pelmeren.aimp.rc.remote;

import android.content.Context;

import com.pelmeren.aimp.rc.interfaces.Indicatable;

import java.util.concurrent.Callable;

public abstract class OnWorkerResultListener<T> extends OnResultListener<T> implements Callable<T> {
	public OnWorkerResultListener(Context context, Indicatable activity) {
		super (context, activity);
	}
	public OnWorkerResultListener(Context context) {
		super(context, null);
	}
	
	@Override
	public final T call() throws Exception {
		return onWorkerThread();
	}
	
	public abstract T onWorkerThread();
}
