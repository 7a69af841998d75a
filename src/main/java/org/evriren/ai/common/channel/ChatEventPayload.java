package org.evriren.ai.common.channel;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Body of a {@code chat.event} frame: a client-tool event.
 *
 * @param name client event name
 * @param data client payload object
 */
public record ChatEventPayload(String name, JsonNode data) {
}
