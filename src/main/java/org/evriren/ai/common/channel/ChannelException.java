package org.evriren.ai.common.channel;

/**
 * Failure of a channel operation: framing, encoding, sending or a request/reply exchange.
 */
public class ChannelException extends RuntimeException {

    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }

}
