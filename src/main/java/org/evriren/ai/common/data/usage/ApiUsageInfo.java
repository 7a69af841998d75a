/*
 * Per-resource usage against its limit, counted from a period start timestamp.
 */
package org.evriren.ai.common.data.usage;

import java.util.Map;

public record ApiUsageInfo(Map<Resource, ResourceUsage> usage, long periodStartTs) {

    public record ResourceUsage(long used, int limit) {
    }

}
