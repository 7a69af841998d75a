package org.evriren.ai.common.channel;

import java.util.UUID;

/**
 * One message of the tb-ai channeling protocol. A frame is a JSON text message with the routing
 * fields {@link #type() type}, {@link #id() id}, {@link #replyTo() replyTo}, {@link #op() op} and
 * {@link #origin() origin}, and one opaque {@link #payload() payload} whose structure is defined
 * by the named type.
 *
 * <p>The payload is kept as a raw JSON string on purpose: opaque application data
 * (chat messages and other pass-through content) is forwarded by the system and must not be parsed, re-ordered
 * or re-encoded.
 */
public record ChannelFrame(String type, String id, String replyTo, String payload, String op, String origin) {

    /**
     * The shorter constructors leave op and origin null, and the codec then leaves those fields
     * out.
     */
    public ChannelFrame(String type, String id, String replyTo, String payload, String op) {
        this(type, id, replyTo, payload, op, null);
    }

    public ChannelFrame(String type, String id, String replyTo, String payload) {
        this(type, id, replyTo, payload, null);
    }

    /** A frame that stands alone (no routing id). */
    public static ChannelFrame of(String type, String payload) {
        return new ChannelFrame(type, null, null, payload);
    }

    /** A frame that starts a request/reply exchange. */
    public static ChannelFrame request(String type, String payload) {
        // A random UUID keeps request ids distinct, because PendingRequests rejects a duplicate id
        // that is still pending.
        return new ChannelFrame(type, UUID.randomUUID().toString(), null, payload);
    }

    /** A frame that answers the given request. */
    public static ChannelFrame reply(String type, ChannelFrame request, String payload) {
        // A reply has no id of its own. Its replyTo is the request id that PendingRequests
        // matches, and it carries over the request's op.
        return new ChannelFrame(type, null, request.id(), payload, request.op());
    }

    /**
     * Records are immutable, so each with method returns a new frame.
     */
    public ChannelFrame withOp(String op) {
        return new ChannelFrame(type, id, replyTo, payload, op, origin);
    }

    public ChannelFrame withOrigin(String origin) {
        return new ChannelFrame(type, id, replyTo, payload, op, origin);
    }

}
