package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * Body of a chat operation request frame: the target chat and the operation's request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChatOperationRequest(UUID chatId, JsonNode request) {}
