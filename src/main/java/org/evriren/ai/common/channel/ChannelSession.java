package org.evriren.ai.common.channel;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * An open channel: a bidirectional, message-oriented connection carrying JSON {@link ChannelFrame
 * frames}. Request/reply frames are correlated by their frame ids.
 */
public interface ChannelSession {

    /** Sends a frame; returns once the frame is accepted into the outgoing buffer. */
    void send(ChannelFrame frame);

    /**
     * Sends a request frame and delivers the reply carrying its {@code replyTo} correlation id.
     * The exceptional completion happens with {@link ChannelException} (channel closed, too many
     * pending requests or the frame could not be sent) or
     * {@link java.util.concurrent.TimeoutException} (no reply within {@code timeout}).
     */
    CompletableFuture<ChannelFrame> request(ChannelFrame frame, Duration timeout);

    /** Initiates the WebSocket closing handshake. No-op when the channel is already closed. */
    void close(int code, String reason);

    /**
     * This turns false once close has been started or the transport has reported a close. After
     * that, send throws ChannelException.
     */
    boolean isOpen();

}
