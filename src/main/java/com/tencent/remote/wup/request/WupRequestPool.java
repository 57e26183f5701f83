package com.tencent.remote.wup.request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs request tasks on its own threads, keyed by request id. A task is pending from add until
 * it finishes or is removed; a removed task stays findable by getTask until clear.
 */
public class WupRequestPool {
    /**
     * Threads are reused or created as tasks arrive; after clear, add throws
     * RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Integer, WupRequestTask> tasks = new ConcurrentHashMap<>();
    private final Map<Integer, WupRequestTask> pending = new ConcurrentHashMap<>();

    public void add(WupRequestTask task) {
        int reqId = task.getRequestData().reqId;
        tasks.put(reqId, task);
        pending.put(reqId, task);
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                // Removes only if this task still holds the id, so a newer task under the same id
                // is kept.
                if (pending.remove(reqId, task)) {
                    tasks.remove(reqId, task);
                }
            }
        });
    }

    public boolean isRequestPending(int reqId) {
        return pending.containsKey(reqId);
    }

    /** Cancels a pending task; false when none is pending under the id. */
    public boolean remove(int reqId) {
        WupRequestTask task = pending.remove(reqId);
        if (task == null) {
            return false;
        }
        task.cancel();
        return true;
    }

    public WupRequestTask getTask(int reqId) {
        return tasks.get(reqId);
    }

    public void clear() {
        executor.shutdownNow();
        // shutdownNow only interrupts; cancel also disconnects each connection.
        for (WupRequestTask task : pending.values()) {
            task.cancel();
        }
        pending.clear();
        tasks.clear();
    }
}
