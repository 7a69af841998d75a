/*
 * Record carrying a single outcome status: completed, failed or cancelled.
 */
package org.evriren.ai.common.channel;

public record TurnEnd(Status status) {
    public enum Status { COMPLETED, FAILED, CANCELLED }
}
