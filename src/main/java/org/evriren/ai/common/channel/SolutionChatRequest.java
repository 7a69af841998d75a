package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

import org.evriren.ai.common.data.solution.SolutionStep;

/**
 * Body of a {@code solution.chat} request frame.
 *
 * @param resources resources to attach to the step (optional)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SolutionChatRequest(UUID solutionId, SolutionStep step, String message, List<UUID> resources) {

    /**
     * This form leaves resources null, and NON_NULL leaves it out, so no resources are attached.
     */
    public SolutionChatRequest(UUID solutionId, SolutionStep step, String message) {
        this(solutionId, step, message, null);
    }

}
