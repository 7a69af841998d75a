package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Body of a {@code tb.request} frame: a TB REST call for the client to execute.
 *
 * @param method       HTTP method name ({@code GET}, {@code POST}, ...)
 * @param path         TB REST path
 * @param query        raw query string without the leading {@code ?}; null when absent
 * @param headers      additional request headers
 * @param body         request body, encoded as {@code bodyEncoding} says; null when absent
 * @param bodyEncoding {@code utf8} or {@code base64}; null when there is no body
 * @param timeoutMs    preferred per-request timeout, may be null
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TbHttpRequest(String method, String path, String query, Map<String, List<String>> headers, String body,
                            String bodyEncoding, Long timeoutMs) {
}
