/*
 * Pulls Runnables from the queue it was given and runs them one at a time on this thread, blocking
 * in take() while the queue is empty. enqueue may be called from any thread, before or after
 * start, and jobs run in the queue's order.
 */
package com.cybevik.notification.executor;

import java.util.concurrent.BlockingQueue;

public class WorkerThread extends Thread {
    protected BlockingQueue<Runnable> queue;
    protected boolean running = true;

    public WorkerThread(BlockingQueue<Runnable> queue) {
        this.queue = queue;
    }

    public void enqueue(Runnable r) {
        queue.add(r);
    }

    @Override
    public void run() {
        Runnable job = null;
        // The loop keeps serving later jobs until running turns false, because an exception or
        // error thrown by a job, and an interrupt while waiting, are each caught inside the loop.
        while (running) {
            try {
                job = queue.take();
                job.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
            } catch (Throwable e) {
            }
        }
    }
}
