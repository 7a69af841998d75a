package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The result of an operation frame ({@code solution.install}, {@code dashboard.generate}).
 *
 * @param status    HTTP status of the operation
 * @param body      JSON response body
 * @param creditsUsed AI credits charged by the operation
 */
public record OperationResult(int status, JsonNode body, int creditsUsed) {

    /**
     * Without JsonIgnore, this getter would be serialized as an extra "success" property.
     */
    @JsonIgnore
    public boolean isSuccess() {
        // Only 2xx counts as success, so 204 succeeds and 302 does not.
        return status >= 200 && status < 300;
    }

}
