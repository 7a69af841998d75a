/*
 * Record for an HTTP response's status, multi-valued headers, body and body encoding; Jackson
 * omits null components when serializing it.
 */
package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TbHttpResponse(
        int status,
        Map<String, List<String>> headers,
        String body,
        String bodyEncoding
) {}
