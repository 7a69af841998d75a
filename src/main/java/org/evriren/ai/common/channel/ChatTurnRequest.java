package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * Channel request to run one chat turn.
 *
 * @param chatId         target chat id
 * @param request        the chat request
 * @param acceptLanguage optional request-scoped language tag
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChatTurnRequest(UUID chatId, JsonNode request, String acceptLanguage) {

    /**
     * This form leaves acceptLanguage null, and NON_NULL then leaves it out of the serialized
     * payload.
     */
    public ChatTurnRequest(UUID chatId, JsonNode request) {
        this(chatId, request, null);
    }

}
