/*
 * Runs voice routing work on a fixed set of daemon threads fed by a bounded queue of 4096 tasks.
 * Once the queue is full, the oldest waiting task is dropped, so newer audio is favoured over
 * stale audio.
 */
package net.valvatia.uvc.core.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class VoicePacketWorkerPool {

    private final ExecutorService executor;
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    public VoicePacketWorkerPool(int threadCount) {
        // At least two threads are always used; a request for 0 or 1 thread gets 2.
        int threads = Math.max(2, threadCount);
        this.executor = new ThreadPoolExecutor(
                threads,
                threads,
                60L,
                TimeUnit.SECONDS,

                new LinkedBlockingQueue<>(4096),
                r -> {
                    Thread t = new Thread(r, "UVC-VoiceWorker-" + threadCounter.getAndIncrement());
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY + 1);
                    return t;
                },
                new ThreadPoolExecutor.DiscardOldestPolicy()
        );
    }

    /**
     * Tasks submitted after shutdown are silently ignored.
     */
    public void submit(@NotNull Runnable task) {
        if (!executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // Running tasks get one second to finish before they are interrupted.
            if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
