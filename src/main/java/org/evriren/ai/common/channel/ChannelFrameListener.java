package org.evriren.ai.common.channel;

/**
 * Callbacks for a channel session: received frames, protocol-framing violations and connection
 * close.
 */
public interface ChannelFrameListener {

    /** A frame that is not a reply to a pending request arrived. */
    void onFrame(ChannelSession session, ChannelFrame frame);

    /**
     * The received data could not be framed ({@link ChannelException}). Not called for an
     * application-level {@code error} frame, which is an ordinary {@link #onFrame(ChannelSession,
     * ChannelFrame) frame}. The default closes the channel with 1002 (protocol error).
     */
    default void onProtocolError(ChannelSession session, ChannelException error) {
        // The close reason is the exception message. With this default, the first frame that
        // cannot be decoded ends the session.
        session.close(ChannelProtocol.CLOSE_PROTOCOL_ERROR, error.getMessage());
    }

    /** The underlying channel closed; {@code session} is no longer usable. */
    default void onClose(ChannelSession session, int code, String reason) {
    }

}
