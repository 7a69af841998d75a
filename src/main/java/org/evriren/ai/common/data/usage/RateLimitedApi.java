/*
 * APIs that can be rate limited; keys ProfileConfig's rate-limit map.
 */
package org.evriren.ai.common.data.usage;

public enum RateLimitedApi {

    AI_CHAT_REQUESTS,

}
