package org.evriren.ai.common.channel;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus;

import java.net.URI;
import java.util.Map;

import org.evriren.ai.common.client.TbAiClient;

import reactor.core.Disposable;
import reactor.core.Scannable;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.WebsocketClientSpec;
import reactor.netty.resources.ConnectionProvider;

/**
 * Client of the tb-ai channeling protocol: opens channeling WebSocket sessions against a tb-ai
 * service authenticated with a bearer token.
 */
public class TbAiChannelClient {

    /** Default largest inbound frame, in bytes. */
    public static final int DEFAULT_MAX_FRAME_BYTES = 10 * 1024 * 1024;

    /** Default limit of concurrent request/reply exchanges. */
    public static final int DEFAULT_MAX_PENDING_REQUESTS = 50;

    private final URI uri;
    private final ChannelFrameCodec codec;
    private final int maxFrameBytes;
    private final int maxPendingRequests;
    private final HttpClient httpClient;

    public TbAiChannelClient(String baseUrl) {
        // The defaults are 10 * 1024 * 1024 = 10,485,760 bytes per inbound frame and 50 concurrent
        // request/reply exchanges.
        this(baseUrl, new ObjectMapper(), DEFAULT_MAX_FRAME_BYTES, DEFAULT_MAX_PENDING_REQUESTS);
    }

    public TbAiChannelClient(String baseUrl, ObjectMapper mapper, int maxFrameBytes, int maxPendingRequests) {
        this.uri = toWebSocketUri(baseUrl);
        this.codec = new ChannelFrameCodec(mapper);
        this.maxFrameBytes = maxFrameBytes;
        this.maxPendingRequests = maxPendingRequests;
        // newConnection turns off pooling, so every session gets its own connection.
        this.httpClient = HttpClient.create(ConnectionProvider.newConnection());
    }

    /** Frame codec of this client, also for (de)serializing frame payloads. */
    public ChannelFrameCodec codec() {
        return codec;
    }

    /**
     * Opens one channeling session. The token is fetched from the provider on every subscription.
     * Frames are delivered to the listener on the connection's inbound thread. The session is
     * marked closed when the underlying connection terminates.
     */
    public Mono<ChannelSession> connect(TbAiClient.TokenProvider tokenProvider, ChannelFrameListener listener) {
        // Deferring means each subscription fetches a fresh token and opens a new connection, for
        // example on retry.
        return Mono.defer(() -> {
            String token = tokenProvider.getToken();
            Map<String, String> additionalHeaders = tokenProvider.getAdditionalInfo();
            Sinks.One<ChannelSession> opened = Sinks.one();
            Disposable connection = httpClient
                    .headers(headers -> {
                        headers.set("Authorization", "Bearer " + token);
                        additionalHeaders.forEach((name, value) -> {
                            // An Origin entry in the additional headers is skipped and never set
                            // on the handshake.
                            if (!"Origin".equalsIgnoreCase(name)) {
                                headers.set(name, value);
                            }
                        });
                    })
                    .websocket(WebsocketClientSpec.builder()
                            .maxFramePayloadLength(maxFrameBytes)
                            .build())
                    .uri(uri)
                    .handle((inbound, outbound) -> {
                ReactorChannelSession session = new ReactorChannelSession(
                        codec, listener, maxPendingRequests, outbound);
                // The session is published as soon as the handler runs. Later tryEmit calls on the
                // same sink are ignored.
                opened.tryEmitValue(session);

                // If the connection ends without a close frame, the session is reported closed
                // with 1006, abnormal closure.
                Mono<Void> closeStatus = inbound.receiveCloseStatus()
                        .defaultIfEmpty(WebSocketCloseStatus.ABNORMAL_CLOSURE)
                        .doOnNext(status -> session.markClosed(status.code(), status.reasonText()))
                        .then();
                // Fragmented WebSocket frames are joined into one message of up to maxFrameBytes,
                // so onText always sees a whole JSON frame.
                Mono<Void> reading = inbound.aggregateFrames(maxFrameBytes)
                        .receive().asString()
                        .doOnNext(session::receive)
                        .then();
                Mono<Void> writing = outbound.sendString(session.outboundFrames()).then();
                // doFinally marks the session closed however the pipelines end. If a close status
                // was already reported, the onClosed guard drops this 1006 report, so the listener
                // sees the real code.
                return Mono.when(reading, writing, closeStatus)
                        .doFinally(signal -> session.markClosed(
                                WebSocketCloseStatus.ABNORMAL_CLOSURE.code(),
                                WebSocketCloseStatus.ABNORMAL_CLOSURE.reasonText()));
            }).subscribe(null, opened::tryEmitError,
                    () -> opened.tryEmitError(new ChannelException("Channel closed before it was opened")));
            // An error before the handshake fails this Mono. A connection that completes without
            // running the handler fails with "closed before it was opened". Cancelling before the
            // session is published disposes the connection.
            return opened.asMono().doOnCancel(() -> {
                if (!Boolean.TRUE.equals(opened.scan(Scannable.Attr.TERMINATED))) {
                    connection.dispose();
                }
            });
        });
    }

    static URI toWebSocketUri(String baseUrl) {
        URI base = URI.create(baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl);
        // String.valueOf turns a missing scheme into "null", which ends in
        // IllegalArgumentException instead of a NullPointerException.
        String scheme = switch (String.valueOf(base.getScheme())) {
            case "http" -> "ws";
            case "https" -> "wss";
            default -> throw new IllegalArgumentException("Base URL must use HTTP or HTTPS scheme: " + baseUrl);
        };
        // The query and fragment of the base URL are dropped, and only authority and path are
        // kept.
        return URI.create(scheme + "://" + base.getRawAuthority() + base.getRawPath() + ChannelProtocol.WS_PATH);
    }

}
