/*
 * Holds an AI credit cap and rate-limit strings per API and scope, with Lombok accessors and
 * builder.
 */
package org.evriren.ai.common.data.user;

import java.util.Collections;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.evriren.ai.common.data.usage.RateLimitScope;
import org.evriren.ai.common.data.usage.RateLimitedApi;
import org.evriren.ai.common.data.usage.Resource;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ProfileConfig {

    private int maxAiCredits;
    private Map<RateLimitedApi, Map<RateLimitScope, String>> rateLimits;

    public int getLimit(Resource resource) {
        // This switch has no default, so a new Resource constant won't compile until it gets a
        // case.
        return switch (resource) {
            case AI_CREDITS -> maxAiCredits;
        };
    }

    /**
     * An absent API yields null, while a null map yields an empty map.
     */
    public Map<RateLimitScope, String> getRateLimits(RateLimitedApi api) {
        if (rateLimits != null) {
            return rateLimits.get(api);
        } else {
            return Collections.emptyMap();
        }
    }

}
