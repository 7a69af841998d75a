package org.evriren.ai.common.channel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * Body of a {@code dashboard.generate} request frame.
 */
public record DashboardOperationRequest(UUID deviceId, JsonNode request) {}
