/*
 * Answers each request only after verifying its bearer JWT with an HMAC-SHA512 key decoded from
 * base64, replying 401 with a JSON message otherwise. On the channel path, each aggregated text
 * frame with an id gets an operation-result reply carrying its payload parsed as JSON, status 200
 * and credits equal to the payload's UTF-8 byte count. A hello frame with another version gets an
 * error frame, and any other frame is sent back unchanged. Unlisted HTTP routes get 404, while
 * listed ones charge the body's byte count to the token subject in a shared concurrent map, which
 * the usage route reports. Chat message posts stream one server-sent event per word and then a
 * turn-end event, and other routes echo the request as JSON.
 */
package org.evriren.ai.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.evriren.ai.common.channel.ChannelError;
import org.evriren.ai.common.channel.ChannelException;
import org.evriren.ai.common.channel.ChannelFrame;
import org.evriren.ai.common.channel.ChannelFrameCodec;
import org.evriren.ai.common.channel.ChannelHello;
import org.evriren.ai.common.channel.ChannelProtocol;
import org.evriren.ai.common.channel.OperationResult;
import org.evriren.ai.common.client.TbAiClaims;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

/**
 * Stand-in of the remote AI service, for the example and the tests; not the real service. It
 * serves the HTTP routes that TbAiClient calls and the channel WebSocket on 127.0.0.1, checks the
 * HS512 bearer token with the shared key, and answers with JSON computed from each request.
 *
 * <p>Settings: {@code ai.port} (default 8780) and {@code ai.key}, the base64 key that callers
 * hand to TbAiTokenFactory.
 */
public final class AiServiceStub {

    /** The routes of TbAiClient, a {@code {name}} standing for one path segment. */
    private static final List<Pattern> ROUTES = Stream.of(
            "POST /api/solution/start", "GET /api/solution/infos", "GET /api/solution/{id}",
            "POST /api/solution/{id}/{step}/chat", "POST /api/solution/{id}/create",
            "PUT /api/solution/{id}/{dataKey}", "DELETE /api/solution/{id}/{step}/clear",
            "POST /api/solution/{id}/install", "DELETE /api/solution/{id}/uninstall",
            "DELETE /api/solution/{id}", "GET /api/user", "DELETE /api/user", "GET /api/user/usage",
            "DELETE /api/tenant", "POST /api/chats", "GET /api/chats", "PATCH /api/chats/{chatId}",
            "DELETE /api/chats/{chatId}", "GET /api/chats/{chatId}/messages",
            "POST /api/chats/{chatId}/messages", "POST /api/tools/resolve-approval",
            "POST /api/devices/{deviceId}/dashboard")
            .map(route -> Pattern.compile(route.replaceAll("\\{\\w+}", "[^/]+"))).toList();

    private final ObjectMapper mapper = new ObjectMapper();
    private final ChannelFrameCodec codec = new ChannelFrameCodec(mapper);
    private final SecretKey key;
    /** Credits charged so far, per token subject. */
    private final Map<String, Long> creditsBySubject = new ConcurrentHashMap<>();

    private AiServiceStub(String keyBase64) {
        this.key = new SecretKeySpec(Base64.getDecoder().decode(keyBase64), "HmacSHA512");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 picks a free port. */
    public static DisposableServer start(int port, String keyBase64) {
        AiServiceStub stub = new AiServiceStub(keyBase64);
        return HttpServer.create().host("127.0.0.1").port(port).handle(stub::handle).bindNow();
    }

    public static void main(String[] args) {
        DisposableServer server = start(Integer.getInteger("ai.port", 8780), System.getProperty("ai.key"));
        System.out.println("AI service stand-in listening on http://127.0.0.1:" + server.port());
        server.onDispose().block();
    }

    private Mono<Void> handle(HttpServerRequest req, HttpServerResponse res) {
        Claims claims;
        try {
            String auth = req.requestHeaders().get("Authorization", "");
            if (!auth.startsWith("Bearer ")) {
                throw new IllegalArgumentException("Missing bearer token");
            }
            claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(auth.substring(7)).getPayload();
        } catch (JwtException | IllegalArgumentException e) {
            ObjectNode error = mapper.createObjectNode().put("message", "Unauthorized: " + e.getMessage());
            return res.status(401).header("Content-Type", "application/json").sendString(Mono.just(error.toString())).then();
        }
        String path = req.fullPath();
        if (ChannelProtocol.WS_PATH.equals(path)) {
            return res.sendWebsocket((in, out) -> out.sendString(in.aggregateFrames().receive().asString().map(this::answer)));
        }
        String route = req.method().name() + " " + path;
        if (ROUTES.stream().noneMatch(r -> r.matcher(route).matches())) {
            return res.status(404).send();
        }
        return req.receive().aggregate().asByteArray().defaultIfEmpty(new byte[0]).flatMap(bytes -> {
            creditsBySubject.merge(claims.getSubject(), (long) bytes.length, Long::sum);
            res.header("Ai-Credits-Used", String.valueOf(bytes.length)).header("Content-Type", "application/json");
            if (route.equals("GET /api/user")) {
                return res.sendString(Mono.just(mapper.createObjectNode()
                        .put("id", claims.get(TbAiClaims.USER_ID, String.class))
                        .put("tenantId", claims.get(TbAiClaims.TENANT_ID, String.class))
                        .put("email", claims.get(TbAiClaims.EMAIL, String.class)).toString())).then();
            }
            if (route.equals("GET /api/user/usage")) {
                return res.sendString(Mono.just(usage(claims).toString())).then();
            }
            ObjectNode echo = echo(req, claims, bytes);
            if (route.matches("POST /api/chats/[^/]+/messages")) {
                JsonNode body = echo.get("body");
                String text = body.path("message").isTextual() ? body.get("message").asText() : body.toString();
                Stream<String> words = Stream.of(text.trim().split("\\s+")).map(word -> "data: " + word + "\n\n");
                String end = "event: " + ChannelProtocol.TURN_END + "\ndata: " + echo.put("status", "COMPLETED") + "\n\n";
                return res.header("Content-Type", "text/event-stream")
                        .sendString(Mono.just(String.join("", words.toList()) + end)).then();
            }
            return res.sendString(Mono.just(echo.toString())).then();
        });
    }

    /** Method, path, subject, body (JSON as JSON, else text) and the headers the caller set. */
    private ObjectNode echo(HttpServerRequest req, Claims claims, byte[] bytes) {
        ObjectNode echo = mapper.createObjectNode()
                .put("method", req.method().name())
                .put("path", req.fullPath())
                .put("subject", claims.getSubject());
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (bytes.length == 0) {
            echo.putNull("body");
        } else if (req.requestHeaders().get("Content-Type", "").contains("json")) {
            echo.set("body", codec.fromPayload(text, JsonNode.class));
        } else {
            echo.put("body", text);
        }
        ObjectNode headers = echo.putObject("headers");
        req.requestHeaders().forEach(h -> {
            if (!h.getKey().equalsIgnoreCase("Authorization")) {
                headers.put(h.getKey(), h.getValue());
            }
        });
        return echo;
    }

    /** AI credits charged to the subject so far, against the limit of its profile config. */
    private ObjectNode usage(Claims claims) {
        JsonNode profile = codec.fromPayload(claims.get(TbAiClaims.PROFILE_CONFIG, String.class), JsonNode.class);
        ObjectNode usage = mapper.createObjectNode();
        usage.putObject("usage").putObject("AI_CREDITS")
                .put("used", creditsBySubject.getOrDefault(claims.getSubject(), 0L))
                .put("limit", profile.path("maxAiCredits").asInt());
        Long periodStart = claims.get(TbAiClaims.USAGE_PERIOD_START_TS, Long.class);
        return usage.put("periodStartTs", periodStart != null ? periodStart : claims.getIssuedAt().getTime());
    }

    /** The channel's answer to one received text frame. */
    private String answer(String text) {
        ChannelFrame frame;
        try {
            frame = codec.decode(text);
        } catch (ChannelException e) {
            return text;
        }
        if (frame.id() != null) {
            String payload = frame.payload();
            int credits = payload == null ? 0 : payload.getBytes(StandardCharsets.UTF_8).length;
            JsonNode body = payload == null ? null : codec.fromPayload(payload, JsonNode.class);
            return codec.encode(ChannelFrame.reply(ChannelProtocol.OPERATION_RESULT, frame,
                    codec.toPayload(new OperationResult(200, body, credits))));
        }
        if (ChannelProtocol.HELLO.equals(frame.type())) {
            try {
                int version = codec.fromPayload(frame.payload(), ChannelHello.class).version();
                if (version != ChannelProtocol.VERSION) {
                    return error(ChannelError.UNSUPPORTED_VERSION, "Unsupported protocol version " + version);
                }
            } catch (ChannelException e) {
                return error(ChannelError.PROTOCOL_ERROR, e.getMessage());
            }
        }
        return text;
    }

    private String error(String code, String message) {
        return codec.encode(ChannelFrame.of(ChannelProtocol.ERROR, codec.toPayload(new ChannelError(code, message))));
    }

}
