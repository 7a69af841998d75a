/*
 * Levels a rate limit applies at: per tenant or per user.
 */
package org.evriren.ai.common.data.usage;

public enum RateLimitScope {

    TENANT, USER,

}
