package org.evriren.ai.common.channel;

/**
 * Body of an {@code error} frame. The {@link #code()} is a stable machine-readable string so the
 * client can react programmatically; {@link #message()} is a human-readable explanation.
 */
public record ChannelError(String code, String message) {

    /** A received frame could not be parsed or was not valid for the current state. */
    public static final String PROTOCOL_ERROR = "protocol_error";

    /** The hello frame carried an unsupported protocol version. */
    public static final String UNSUPPORTED_VERSION = "unsupported_version";

    /** The server is shutting down and no longer accepts new operations. */
    public static final String DRAINING = "draining";

    /** Too many operations are in flight. */
    public static final String TOO_MANY_OPERATIONS = "too_many_operations";

}
