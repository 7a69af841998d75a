/*
 * Metered resources; ProfileConfig.getLimit maps each to its configured maximum.
 */
package org.evriren.ai.common.data.usage;

public enum Resource {

    AI_CREDITS,

}
