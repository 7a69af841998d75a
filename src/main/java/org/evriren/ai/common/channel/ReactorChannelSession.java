package org.evriren.ai.common.channel;

import java.util.concurrent.atomic.AtomicBoolean;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Sinks;
import reactor.netty.http.websocket.WebsocketOutbound;

/**
 * The Reactor Netty WebSocket transport of a {@link AbstractChannelSession channel session}.
 * Outgoing text is fed into a buffered sink drained by the connection's {@link WebsocketOutbound}
 * so that callers never block; close is serialized with the outbound stream.
 */
final class ReactorChannelSession extends AbstractChannelSession {

    private final WebsocketOutbound outbound;
    /**
     * A unicast sink accepts only one subscriber, so outboundFrames must be drained once. Until
     * then, text is buffered without a bound.
     */
    private final Sinks.Many<String> frames = Sinks.many().unicast().onBackpressureBuffer();
    private final AtomicBoolean open = new AtomicBoolean(true);

    ReactorChannelSession(ChannelFrameCodec codec, ChannelFrameListener listener, int maxPendingRequests,
                          WebsocketOutbound outbound) {
        super(codec, listener, maxPendingRequests);
        this.outbound = outbound;
    }

    /** Drained onto the connection by the client's outbound pipeline. */
    Flux<String> outboundFrames() {
        return frames.asFlux();
    }

    /** Entry point for the inbound pipeline. */
    void receive(String text) {
        onText(text);
    }

    /**
     * A Sinks.Many must not receive emissions concurrently. Synchronizing here and around
     * tryEmitComplete serializes them. Once the sink is completed, every emit fails and is raised
     * as ChannelException.
     */
    @Override
    protected synchronized void sendText(String text) {
        Sinks.EmitResult result = frames.tryEmitNext(text);
        if (result.isFailure()) {
            throw new ChannelException("Failed to send frame: " + result);
        }
    }

    @Override
    public void close(int code, String reason) {
        // Only the first caller completes the outbound stream and sends the close frame.
        if (open.compareAndSet(true, false)) {
            synchronized (this) {
                frames.tryEmitComplete();
            }
            // If sending the close frame fails, the session is marked closed at once with the
            // caller's code. Otherwise the inbound close status reports the closure.
            outbound.sendClose(code, reason).subscribe(
                    null,
                    error -> markClosed(code, reason));
        }
    }

    @Override
    public boolean isOpen() {
        return open.get();
    }

    /**
     * This can run several times for one connection. onClosed notifies the listener only on the
     * first call.
     */
    void markClosed(int code, String reason) {
        open.set(false);
        synchronized (this) {
            frames.tryEmitComplete();
        }
        onClosed(code, reason);
    }

}
