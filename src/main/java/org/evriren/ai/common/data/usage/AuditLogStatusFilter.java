/*
 * Three status choices for filtering audit log entries: SUCCESS, FAILURE, or ALL.
 */
package org.evriren.ai.common.data.usage;

public enum AuditLogStatusFilter {
    SUCCESS, FAILURE, ALL
}
