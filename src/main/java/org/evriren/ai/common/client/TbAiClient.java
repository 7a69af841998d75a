/*
 * Wraps a Spring WebClient bound to one validated base URL and offers one method per AI service
 * endpoint. Each method builds its request, attaches headers from the caller's TokenProvider
 * through authHeaders, and passes it to executeSync. executeSync blocks and turns HTTP errors,
 * connection failures and other exceptions into a TbAiResponse instead of throwing. The streaming
 * chat call skips executeSync, so its failures reach subscribers as Flux errors. Credits used are
 * read from a response header into the only mutable field of TbAiResponse.
 */
package org.evriren.ai.common.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;
import org.evriren.ai.common.data.solution.SolutionStep;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * HTTP client for the TB-AI service. All calls except chat message streaming are
 * synchronous and return a {@link TbAiResponse} carrying the AI service status,
 * JSON body and credits-used counter. Auth headers are supplied by a caller-owned
 * {@link TokenProvider}.
 */
@Slf4j
public class TbAiClient {

    /**
     * One client is shared by every call; its base URL and decode buffer limit are fixed at
     * construction.
     */
    private final WebClient webClient;
    /**
     * Used only to parse error bodies in extractErrorMessage; successful bodies are decoded by the
     * WebClient codecs.
     */
    private final ObjectMapper jsonMapper;

    /**
     * Validation runs first, so a bad URL throws IllegalArgumentException before any client is
     * built.
     */
    public TbAiClient(String aiHubBaseUrl) {
        validateBaseUrl(aiHubBaseUrl);
        // The in-memory limit is 10 * 1024 * 1024 = 10,485,760 bytes; a response body buffered
        // beyond that fails while decoding instead of being returned.
        webClient = WebClient.builder()
                .baseUrl(aiHubBaseUrl)
                .clientConnector(new ReactorClientHttpConnector())
                .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(10 * 1024 * 1024))
                .build();
        jsonMapper = new ObjectMapper();
    }

    /**
     * Every rejection surfaces as IllegalArgumentException, including the one URI.create throws
     * for malformed syntax. For example, localhost:8080 fails the scheme check because its scheme
     * parses as localhost, and an http URL with an empty authority fails for lacking a host.
     */
    private static void validateBaseUrl(String aiHubBaseUrl) {
        if (aiHubBaseUrl == null || aiHubBaseUrl.isBlank()) {
            throw new IllegalArgumentException("Base URL must be provided and not blank");
        }
        URI uri = URI.create(aiHubBaseUrl);
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            throw new IllegalArgumentException("Base URL must use HTTP or HTTPS scheme: " + aiHubBaseUrl);
        }
        if (uri.getHost() == null) {
            throw new IllegalArgumentException("Base URL must have a host: " + aiHubBaseUrl);
        }
    }

    /**
     * Blocks the calling thread until the response arrives. The handlers are ordered from specific
     * to general: a non-2xx reply becomes an error response with the server's status, and a
     * connection failure becomes 503. Any other exception, including one thrown while mapping a
     * success, becomes 500 with the exception message. Putting the Exception handler first would
     * absorb the two specific cases.
     */
    private TbAiResponse executeSync(WebClient.RequestHeadersSpec<?> request) {
        return request
                .retrieve()
                .toEntity(JsonNode.class)
                .map(this::toSuccessResponse)
                .onErrorResume(WebClientResponseException.class, this::toErrorResponse)
                .onErrorResume(WebClientRequestException.class, this::toUnavailableResponse)
                .onErrorResume(Exception.class, e -> {
                            log.error("Unexpected AI service client error", e);
                            return Mono.just(TbAiResponse.builder()
                                    .success(false)
                                    .status(HttpStatus.INTERNAL_SERVER_ERROR.value())
                                    .error(e.getMessage())
                                    .build());
                        }
                )
                .block();
    }

    /**
     * Keeps the real 2xx status, for example 201, and the parsed JSON body, then reads the credits
     * header. A non-numeric header value throws inside map and ends up as the 500 response built
     * in executeSync.
     */
    private TbAiResponse toSuccessResponse(ResponseEntity<JsonNode> resp) {
        return TbAiResponse.builder()
                .success(true)
                .status(resp.getStatusCode().value())
                .value(resp.getBody())
                .build()
                .with(resp.getHeaders());
    }

    /**
     * Error replies still carry headers, so credits used are recorded even when the call fails.
     */
    private Mono<TbAiResponse> toErrorResponse(WebClientResponseException wcre) {
        return Mono.just(TbAiResponse.builder()
                .success(false)
                .status(wcre.getStatusCode().value())
                .error(extractErrorMessage(wcre))
                .build()
                .with(wcre.getHeaders()));
    }

    /**
     * No HTTP response exists here, so status 503 is synthesized and creditsUsed stays at its
     * default of 0.
     */
    private Mono<TbAiResponse> toUnavailableResponse(WebClientRequestException wcre) {
        log.warn("AI service unavailable: {}", wcre.getMessage());
        return Mono.just(TbAiResponse.builder()
                .success(false)
                .status(HttpStatus.SERVICE_UNAVAILABLE.value())
                .error("Service unavailable")
                .build());
    }

    /**
     * Prefers a non-blank JSON "message" field from the error body. An empty body, non-JSON text,
     * a missing or null field, or a blank message falls through to a log line and the standard
     * reason phrase. For example, a body whose message is "Quota exceeded" yields that text, a
     * plain-text body on 429 yields "Too Many Requests", and an unregistered code such as 599
     * yields "Internal error".
     */
    private String extractErrorMessage(WebClientResponseException wcre) {
        HttpStatusCode status = wcre.getStatusCode();
        String body = wcre.getResponseBodyAsString();
        if (!body.isBlank()) {
            // A parse failure is swallowed so that the reason-phrase fallback below still applies.
            try {
                JsonNode errorResp = jsonMapper.readTree(body);
                // hasNonNull rejects both an absent field and a JSON null; asText turns a numeric
                // or boolean message into its text form.
                if (errorResp.hasNonNull("message")) {
                    String msg = errorResp.get("message").asText();
                    if (!msg.isBlank()) {
                        return msg;
                    }
                }
            } catch (JsonProcessingException ignored) {
            }
        }
        // Reached only when no usable message was found, so the raw body is logged alongside the
        // status.
        log.warn("Unexpected error response from AI service [{}]: {}", status, body);
        HttpStatus resolved = HttpStatus.resolve(status.value());
        return resolved != null ? resolved.getReasonPhrase() : "Internal error";
    }

    /**
     * Sends no body; like the other synchronous endpoints, its success or failure comes back as a
     * TbAiResponse.
     */
    public TbAiResponse startNewSolution(TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/solution/start")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse getSolution(UUID solutionId, TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/solution/{id}", solutionId)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse getSolutions(TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/solution/infos")
                .headers(authHeaders(tokenProvider)));
    }

    /**
     * The message goes out as the raw request body, and step is expanded into the path from its
     * string form. No content type is set explicitly here, unlike in the streaming chat call.
     */
    public TbAiResponse sendSolutionMessage(UUID solutionId, SolutionStep step, String message,
                                            TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/solution/{id}/{step}/chat", solutionId, step)
                .bodyValue(message)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse createSolution(UUID solutionId, TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/solution/{id}/create", solutionId)
                .headers(authHeaders(tokenProvider)));
    }

    /**
     * The data key becomes a path segment after the solution id, and the JSON node is serialized
     * as the PUT body.
     */
    public TbAiResponse updateData(UUID solutionId, String dataKey, JsonNode data, TokenProvider tokenProvider) {
        return executeSync(webClient.put()
                .uri("/api/solution/{id}/{dataKey}", solutionId, dataKey)
                .bodyValue(data)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse clearStep(UUID solutionId, SolutionStep step, TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/solution/{id}/{step}/clear", solutionId, step)
                .headers(authHeaders(tokenProvider)));
    }

    /**
     * Adds an On-Behalf-Of header carrying the given access token on top of the service
     * credentials; uninstallSolution, sendChatMessage and generateDashboard do the same.
     */
    public TbAiResponse installSolution(UUID solutionId, String tbAccessToken, TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/solution/{id}/install", solutionId)
                .headers(authHeaders(tokenProvider, tbAccessToken)));
    }

    public TbAiResponse uninstallSolution(UUID solutionId, String tbAccessToken, TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/solution/{id}/uninstall", solutionId)
                .headers(authHeaders(tokenProvider, tbAccessToken)));
    }

    public TbAiResponse deleteSolution(UUID solutionId, TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/solution/{id}", solutionId)
                .headers(authHeaders(tokenProvider)));
    }

    /**
     * No id appears in the path; the request carries only the auth headers from the token
     * provider.
     */
    public TbAiResponse deleteUserData(TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/user")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse deleteTenantData(TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/tenant")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse getCurrentUser(TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/user")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse getApiUsageInfo(TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/user/usage")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse createChat(JsonNode request, TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/chats")
                .bodyValue(request)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse updateChat(UUID chatId, JsonNode request, TokenProvider tokenProvider) {
        return executeSync(webClient.patch()
                .uri("/api/chats/{chatId}", chatId)
                .bodyValue(request)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse listChats(TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/chats")
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse deleteChat(UUID chatId, TokenProvider tokenProvider) {
        return executeSync(webClient.delete()
                .uri("/api/chats/{chatId}", chatId)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse getChatMessages(UUID chatId, TokenProvider tokenProvider) {
        return executeSync(webClient.get()
                .uri("/api/chats/{chatId}/messages", chatId)
                .headers(authHeaders(tokenProvider)));
    }

    /**
     * Passes a null language, so no Accept-Language header is sent.
     */
    public Flux<ServerSentEvent<String>> sendChatMessage(UUID chatId, JsonNode request, String tbAccessToken,
                                                         TokenProvider tokenProvider) {
        return sendChatMessage(chatId, request, tbAccessToken, null, tokenProvider);
    }

    /**
     * Bypasses executeSync, so a non-2xx reply or connection failure reaches subscribers as an
     * error signal rather than a TbAiResponse, and no credits header is read. Nothing is sent
     * until the Flux is subscribed, and each event's data arrives as a raw string.
     */
    public Flux<ServerSentEvent<String>> sendChatMessage(UUID chatId, JsonNode request, String tbAccessToken,
                                                         String acceptLanguage, TokenProvider tokenProvider) {
        return webClient.post()
                .uri("/api/chats/{chatId}/messages", chatId)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(request)
                .headers(authHeaders(tokenProvider, tbAccessToken))
                .headers(headers -> {
                    // A null or blank value leaves the header out instead of sending an empty one.
                    if (acceptLanguage != null && !acceptLanguage.isBlank()) {
                        headers.set(HttpHeaders.ACCEPT_LANGUAGE, acceptLanguage);
                    }
                })
                .retrieve()
                .bodyToFlux(new ParameterizedTypeReference<ServerSentEvent<String>>() {});
    }

    public TbAiResponse resolveToolApproval(JsonNode decision, TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/tools/resolve-approval")
                .bodyValue(decision)
                .headers(authHeaders(tokenProvider)));
    }

    public TbAiResponse generateDashboard(UUID deviceId, JsonNode request, String tbAccessToken,
                                          TokenProvider tokenProvider) {
        return executeSync(webClient.post()
                .uri("/api/devices/{deviceId}/dashboard", deviceId)
                .bodyValue(request)
                .headers(authHeaders(tokenProvider, tbAccessToken)));
    }

    /**
     * Built per request, so getToken is asked for a value each time an endpoint method runs. Extra
     * entries are applied after the bearer header, and headers.set replaces existing values, so an
     * Authorization entry in getAdditionalInfo would override the bearer token.
     */
    private static Consumer<HttpHeaders> authHeaders(TokenProvider tokenProvider) {
        return headers -> {
            headers.setBearerAuth(tokenProvider.getToken());
            tokenProvider.getAdditionalInfo().forEach(headers::set);
        };
    }

    private static Consumer<HttpHeaders> authHeaders(TokenProvider tokenProvider, String tbAccessToken) {
        // andThen runs after the base headers, so On-Behalf-Of wins over any same-named entry from
        // getAdditionalInfo.
        return authHeaders(tokenProvider).andThen(h -> h.set("On-Behalf-Of", tbAccessToken));
    }

    /**
     * Passed in by the caller on each call; the client holds no credentials of its own.
     */
    public interface TokenProvider {
        String getToken();

        /**
         * Defaults to no extra headers; each returned entry becomes one request header.
         */
        default Map<String, String> getAdditionalInfo() {
            return Map.of();
        }
    }

    /**
     * The builder sets the four final fields; creditsUsed is the only field with a generated
     * setter and is filled afterwards by with.
     */
    @Data
    @Builder
    public static class TbAiResponse {

        private final boolean success;

        private final int status;

        private final JsonNode value;

        private final String error;

        /**
         * Defaults to 0 and stays 0 when the credits header is missing or with is never called, as
         * on connection failures.
         */
        private int creditsUsed;

        /**
         * Mutates this instance and returns it for chaining. A header value of "12" gives 12, a
         * missing header gives 0, and a non-integer value throws NumberFormatException.
         */
        public TbAiResponse with(HttpHeaders headers) {
            this.creditsUsed = Optional.ofNullable(headers.getFirst("Ai-Credits-Used"))
                    .map(Integer::parseInt)
                    .orElse(0);
            return this;
        }

    }

}
