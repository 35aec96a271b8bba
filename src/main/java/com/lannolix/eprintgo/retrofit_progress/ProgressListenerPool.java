package com.lannolix.eprintgo.retrofit_progress;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Listeners by the id that a request carries in its header.
 */
public class ProgressListenerPool {
    private final Map<String, ProgressListener> listeners = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong();

    public String add(ProgressListener listener) {
        String id = Long.toString(nextId.incrementAndGet());
        listeners.put(id, listener);
        return id;
    }

    /**
     * Returns the listener and forgets it: each id serves one response.
     */
    public ProgressListener remove(String id) {
        return id == null ? null : listeners.remove(id);
    }
}
