/*
 * Runs submitted Runnables one after another on a single shared background thread. The thread is
 * created with priority 6 on the first call and kept in a static field, so every caller feeds the
 * same queue.
 */
package com.cybevik.notification.executor;

import java.util.concurrent.LinkedBlockingQueue;

public class BackgroundExecutor {
    protected static WorkerThread worker;

    public static WorkerThread getWorker() {
        if (worker == null) {
            worker = new WorkerThread(new LinkedBlockingQueue<Runnable>());
            worker.setPriority(6);
            worker.start();
        } else if (!worker.isAlive()) {
            worker.start();
        }
        return worker;
    }

    /**
     * Locking on the class serialises the lazy creation in getWorker, so concurrent first calls do
     * not build two workers.
     */
    public static void execute(Runnable r) {
        synchronized (BackgroundExecutor.class) {
            getWorker().enqueue(r);
        }
    }
}
