package org.evriren.ai.common.channel;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * Correlates reply frames with the request/reply exchanges waiting for them. A reply is the frame
 * whose {@code replyTo} equals the id of a pending request; each id is completed at most once.
 */
public final class PendingRequests {

    private final ConcurrentMap<String, CompletableFuture<ChannelFrame>> pending = new ConcurrentHashMap<>();
    private final int maxPending;

    public PendingRequests(int maxPending) {
        this.maxPending = maxPending;
    }

    /**
     * Registers a request awaiting a reply frame carrying {@code replyTo = id}. The returned
     * future completes normally with the reply, or exceptionally with a {@link ChannelException}
     * when the limit is reached, the id is a duplicate or the request is {@link #fail failed}
     * explicitly, or with {@link java.util.concurrent.TimeoutException} once {@code timeout}
     * elapses without a reply.
     */
    public CompletableFuture<ChannelFrame> register(String id, Duration timeout) {
        // Once maxPending requests are waiting, new ones fail at once. A limit of 0 rejects every
        // request.
        if (pending.size() >= maxPending) {
            return CompletableFuture.failedFuture(
                    new ChannelException("Too many pending requests: " + maxPending));
        }
        CompletableFuture<ChannelFrame> future = new CompletableFuture<>();
        // A duplicate of a live id fails on its own and leaves the first request's future
        // untouched.
        if (pending.putIfAbsent(id, future) != null) {
            return CompletableFuture.failedFuture(
                    new ChannelException("Duplicate request id: " + id));
        }
        // orTimeout fails the future with TimeoutException. The entry is removed only while it
        // still maps to this future, so a newer registration that reuses the id is not removed.
        future.orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((reply, error) -> pending.remove(id, future));
        return future;
    }

    /** Offers a frame to the pending set; true when it was a reply that completed a request. */
    public boolean complete(ChannelFrame reply) {
        if (reply.replyTo() == null) {
            return false;
        }
        // Removing before completing means a reply is matched at most once. A second reply with
        // the same replyTo returns false and goes to the listener.
        CompletableFuture<ChannelFrame> future = pending.remove(reply.replyTo());
        // A future that has already timed out refuses the reply. The method then returns false,
        // and the late frame reaches the listener.
        return future != null && future.complete(reply);
    }

    /** Aborts the pending request with the given id, if any. */
    public void fail(String id, Throwable cause) {
        CompletableFuture<ChannelFrame> future = pending.remove(id);
        if (future != null) {
            future.completeExceptionally(cause);
        }
    }

    /** Aborts every pending request (channel closed underneath the exchange). */
    public void failAll(Throwable cause) {
        // ConcurrentHashMap's key view allows fail to remove entries while the loop is still
        // iterating.
        pending.keySet().forEach(id -> fail(id, cause));
    }

    public int size() {
        return pending.size();
    }

}
