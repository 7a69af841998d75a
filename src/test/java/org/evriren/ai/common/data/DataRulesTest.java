/*
 * Checks three small data rules: the credit limit and rate limits of ProfileConfig, the step order
 * of SolutionStep, and the range of statuses that OperationResult counts as success.
 */
package org.evriren.ai.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.evriren.ai.common.channel.OperationResult;
import org.evriren.ai.common.data.solution.SolutionStep;
import org.evriren.ai.common.data.usage.RateLimitScope;
import org.evriren.ai.common.data.usage.RateLimitedApi;
import org.evriren.ai.common.data.usage.Resource;
import org.evriren.ai.common.data.user.ProfileConfig;
import org.junit.jupiter.api.Test;

/** Job 15: profile limits, solution step order and operation success. */
class DataRulesTest {

    @Test
    void profileLimitsAndRateLimits() {
        ProfileConfig profile = ProfileConfig.builder().maxAiCredits(300).build();
        assertEquals(300, profile.getLimit(Resource.AI_CREDITS));
        // A profile from the builder gives an empty map for an API with no limits.
        assertEquals(Map.of(), profile.getRateLimits(RateLimitedApi.AI_CHAT_REQUESTS));

        profile.setRateLimits(Map.of());
        // After setRateLimits(Map.of()) the same lookup gives null, so callers must handle both an
        // empty map and null.
        assertNull(profile.getRateLimits(RateLimitedApi.AI_CHAT_REQUESTS));
        Map<RateLimitScope, String> limits = Map.of(RateLimitScope.TENANT, "100:60", RateLimitScope.USER, "10:60");
        profile.setRateLimits(Map.of(RateLimitedApi.AI_CHAT_REQUESTS, limits));
        assertEquals(limits, profile.getRateLimits(RateLimitedApi.AI_CHAT_REQUESTS));
    }

    @Test
    void nextSolutionSteps() {
        // Initial configuration leads only to dashboards, and dashboards is the last step, with no
        // next step.
        assertEquals(List.of(SolutionStep.DASHBOARDS_CONFIGURATION), SolutionStep.INITIAL_CONFIGURATION.getNextSteps());
        assertEquals(List.of(), SolutionStep.DASHBOARDS_CONFIGURATION.getNextSteps());
    }

    @Test
    void operationSuccessIsTwoHundreds() {
        // Success covers 200 through 299 inclusive; 199 and 302 just outside that range are
        // failures.
        assertTrue(new OperationResult(200, null, 0).isSuccess());
        assertTrue(new OperationResult(299, null, 0).isSuccess());
        assertFalse(new OperationResult(199, null, 0).isSuccess());
        assertFalse(new OperationResult(302, null, 0).isSuccess());
    }

}
