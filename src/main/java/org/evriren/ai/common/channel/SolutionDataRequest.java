package org.evriren.ai.common.channel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * Body of a {@code solution.data.update} request frame.
 */
public record SolutionDataRequest(UUID solutionId, String dataKey, JsonNode value) {}
