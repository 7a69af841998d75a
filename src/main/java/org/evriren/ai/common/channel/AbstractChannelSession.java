package org.evriren.ai.common.channel;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Transport-neutral {@link ChannelSession}: frame encoding, request/reply correlation and
 * dispatch, and close bookkeeping. A transport implementation supplies the text sink
 * ({@link #sendText}) and forwards received text to {@link #onText}.
 */
public abstract class AbstractChannelSession implements ChannelSession {

    private final ChannelFrameCodec codec;
    private final ChannelFrameListener listener;
    private final PendingRequests pendingRequests;
    private final AtomicBoolean closeNotified = new AtomicBoolean();

    protected AbstractChannelSession(ChannelFrameCodec codec, ChannelFrameListener listener,
                                     int maxPendingRequests) {
        this.codec = codec;
        this.listener = listener;
        this.pendingRequests = new PendingRequests(maxPendingRequests);
    }

    @Override
    public void send(ChannelFrame frame) {
        if (!isOpen()) {
            throw new ChannelException("Channel is closed");
        }
        sendText(codec.encode(frame));
    }

    @Override
    public CompletableFuture<ChannelFrame> request(ChannelFrame frame, Duration timeout) {
        if (frame.id() == null) {
            throw new IllegalArgumentException("A request frame must have an id");
        }
        // register may hand back a future that has already failed because the limit was reached or
        // the id is a duplicate. In that case the frame is never sent.
        CompletableFuture<ChannelFrame> reply = pendingRequests.register(frame.id(), timeout);
        if (reply.isDone()) {
            return reply;
        }
        // A send failure, such as a closed channel or a rejected emit, is reported through the
        // returned future instead of being thrown. It also removes the pending entry, so the
        // caller does not wait for the timeout.
        try {
            send(frame);
        } catch (RuntimeException e) {
            pendingRequests.fail(frame.id(), e);
        }
        return reply;
    }

    /** Called by the transport for every received text frame. */
    protected void onText(String text) {
        ChannelFrame frame;
        try {
            frame = codec.decode(text);
        } catch (ChannelException e) {
            listener.onProtocolError(this, e);
            return;
        }
        // A reply to a pending request is consumed here and never reaches the listener. Every
        // other frame goes to onFrame, including one whose replyTo matches no pending id.
        if (pendingRequests.complete(frame)) {
            return;
        }
        listener.onFrame(this, frame);
    }

    /** Called when the underlying transport closed. */
    protected void onClosed(int code, String reason) {
        // The transport can report a close more than once. The flag makes sure pending requests
        // are failed and the listener is told only once.
        if (closeNotified.compareAndSet(false, true)) {
            pendingRequests.failAll(new ChannelException("Channel closed with code " + code));
            listener.onClose(this, code, reason);
        }
    }

    /** Writes an already-encoded frame to the transport. */
    protected abstract void sendText(String text);

}
