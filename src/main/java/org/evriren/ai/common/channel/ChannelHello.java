package org.evriren.ai.common.channel;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Body of the client {@code hello} frame.
 *
 * @param version        protocol version the client speaks (see {@link ChannelProtocol#VERSION})
 * @param capabilities   optional feature tokens (see {@link ChannelProtocol} {@code *_CAPABILITY}
 *                       constants)
 * @param clientOrigin   the {@code origin} value of this client
 * @param maxFrameBytes  largest single frame the client accepts, in bytes; may be null
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ChannelHello(int version, List<String> capabilities, String clientOrigin, Long maxFrameBytes) {
}
