package org.evriren.ai.common.channel;

import java.util.UUID;

/**
 * Body of request frames that address one solution.
 */
public record SolutionOperationRequest(UUID solutionId) {}
