/*
 * Queues runnables and runs them all, in order, either on an explicit onReady call or when a
 * LiveData trigger reaches its lifecycle owner. LiveData delivers only to an active owner. Tasks
 * queued while the owner is stopped therefore wait and run together once it becomes active.
 */
package com.pelmeren.aimp.rc.util;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Executes tasks when given trigger signal is received
 */
public class PendingTaskQueue {


    private List<Runnable> pendingTasks = new ArrayList<>();
    private final MutableLiveData<Void> readyTrigger;
    public static final String TAG = "k";

    public PendingTaskQueue(LifecycleOwner lifecycleOwner) {
        this.readyTrigger = new MutableLiveData<>();
        // The observer is bound to the owner and is removed when the owner is destroyed. After
        // that, queued tasks run only through onReady.
        readyTrigger.observe(lifecycleOwner, new Observer<Void>() {
            @Override
            public void onChanged(Void aVoid) {
                runPendingTasks();
            }
        });
    }

    public void onReady() {
        runPendingTasks();
    }

    protected void runPendingTasks() {
        for (Runnable pendingTask : pendingTasks) {
            pendingTask.run();
        }
        // The list is cleared after the loop, so each task runs once.
        pendingTasks.clear();
    }

    public void runWhenReady(Runnable runnable) {
        pendingTasks.add(runnable);
        // setValue must be called on the main thread. The null value carries nothing; only the
        // change notification matters.
        this.readyTrigger.setValue(null);
    }

}
