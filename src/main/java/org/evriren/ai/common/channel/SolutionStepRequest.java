package org.evriren.ai.common.channel;

import java.util.UUID;

import org.evriren.ai.common.data.solution.SolutionStep;

/**
 * Body of request frames that address one step of a solution.
 */
public record SolutionStepRequest(UUID solutionId, SolutionStep step) {}
