package org.evriren.ai.common.channel;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Encodes and decodes {@link ChannelFrame frames}. The codec frames and routes but never
 * interprets {@link ChannelFrame#payload() payload} contents beyond structural parsing: frame
 * payloads are opaque to the system.
 */
public final class ChannelFrameCodec {

    private static final String TYPE = "type";
    private static final String ID = "id";
    private static final String REPLY_TO = "replyTo";
    private static final String PAYLOAD = "payload";
    private static final String OP = "op";
    private static final String ORIGIN = "origin";

    private final ObjectMapper mapper;

    public ChannelFrameCodec(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    /** Encodes the frame into its JSON text form. */
    public String encode(ChannelFrame frame) {
        StringWriter writer = new StringWriter();
        // Closing the generator in try-with-resources flushes it into the writer before toString
        // reads it.
        try (JsonGenerator generator = mapper.getFactory().createGenerator(writer)) {
            generator.writeStartObject();
            generator.writeStringField(TYPE, frame.type());
            // Null routing fields are left out instead of being written as JSON null. On decode, a
            // missing field reads back as null.
            if (frame.id() != null) {
                generator.writeStringField(ID, frame.id());
            }
            if (frame.replyTo() != null) {
                generator.writeStringField(REPLY_TO, frame.replyTo());
            }
            if (frame.op() != null) {
                generator.writeStringField(OP, frame.op());
            }
            if (frame.origin() != null) {
                generator.writeStringField(ORIGIN, frame.origin());
            }
            // payload is opaque JSON, emitted verbatim (no parsing, no re-encoding)
            if (frame.payload() != null) {
                generator.writeFieldName(PAYLOAD);
                // writeRawValue copies the text without checking it. The payload must already be
                // exactly one JSON value, or the whole frame is not valid JSON.
                generator.writeRawValue(frame.payload());
            }
            generator.writeEndObject();
        } catch (IOException e) {
            throw new ChannelException("Failed to encode frame of type " + frame.type(), e);
        }
        return writer.toString();
    }

    /**
     * Decodes a frame from its JSON text form. Rejects malformed JSON, frames without a type and
     * frames that are not JSON objects.
     */
    public ChannelFrame decode(String text) {
        JsonNode node;
        try {
            node = mapper.readTree(text);
        } catch (IOException e) {
            throw new ChannelException("Malformed frame: not valid JSON", e);
        }
        // This rejects empty input and any JSON that is not an object, such as an array or a bare
        // string.
        if (node == null || !node.isObject()) {
            throw new ChannelException("Malformed frame: not a JSON object");
        }
        JsonNode type = node.get(TYPE);
        // The type must be a non-blank string, so "type": 5 and "type": " " are both rejected.
        if (type == null || !type.isTextual() || type.asText().isBlank()) {
            throw new ChannelException("Malformed frame: missing type");
        }
        JsonNode payload = node.get(PAYLOAD);
        // A payload of any JSON kind is kept as JSON text. An explicit "payload": null counts as
        // no payload.
        return new ChannelFrame(
                type.asText(),
                textOrNull(node.get(ID)),
                textOrNull(node.get(REPLY_TO)),
                payload == null || payload.isNull() ? null : payload.toString(),
                textOrNull(node.get(OP)),
                textOrNull(node.get(ORIGIN)));
    }

    /** Serializes a typed payload object to the raw JSON string carried by a frame. */
    public String toPayload(Object value) {
        // A null value gives a null payload, which encode then leaves out of the frame.
        if (value == null) {
            return null;
        }
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            throw new ChannelException("Failed to encode payload of type " + value.getClass().getSimpleName(), e);
        }
    }

    /** Deserializes a frame's raw JSON payload into the given type. */
    public <T> T fromPayload(String payload, Class<T> type) {
        if (payload == null) {
            throw new ChannelException("Missing payload for " + type.getSimpleName());
        }
        try {
            // Unknown properties are ignored, so a payload with extra fields still decodes into
            // the type.
            return mapper.readerFor(type)
                    .without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .readValue(payload);
        } catch (IOException e) {
            throw new ChannelException("Malformed payload for " + type.getSimpleName(), e);
        }
    }

    private static String textOrNull(JsonNode node) {
        // A routing field that is not a string becomes null instead of failing. For example, "id":
        // 7 gives a frame without an id.
        return node == null || !node.isTextual() ? null : node.asText();
    }

}
