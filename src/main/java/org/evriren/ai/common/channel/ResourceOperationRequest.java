package org.evriren.ai.common.channel;

import java.util.UUID;

/**
 * Body of request frames that address one resource.
 */
public record ResourceOperationRequest(UUID resourceId) {}
