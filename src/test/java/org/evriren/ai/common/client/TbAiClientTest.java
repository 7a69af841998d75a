/*
 * Checks each TbAiClient call against AiServiceStub. For most routes the stub echoes method, path,
 * token subject, body and request headers, so a test can see exactly what the client sent. The
 * stub charges credits equal to the request body's byte count, sums them per subject, and reports
 * each charge in an Ai-Credits-Used header that getCreditsUsed returns. Failures such as a bad
 * token, an unknown route or no listening server come back as TbAiResponse values with a status
 * and an error, not as exceptions. newKey and tokens are public because the channel tests reuse
 * them.
 */
package org.evriren.ai.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evriren.ai.common.client.TbAiClient.TbAiResponse;
import org.evriren.ai.common.client.TbAiClient.TokenProvider;
import org.evriren.ai.common.data.solution.SolutionStep;
import org.evriren.ai.common.data.usage.ApiUsageInfo;
import org.evriren.ai.common.data.usage.Resource;
import org.evriren.ai.common.data.user.ProfileConfig;
import org.evriren.ai.common.data.user.UserInfo;
import org.evriren.ai.stub.AiServiceStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.codec.ServerSentEvent;

import reactor.netty.DisposableServer;

/** Jobs 1-8: TbAiClient against the stand-in AI service. */
public class TbAiClientTest {

    /**
     * Shared by the stub and every token made here. USER_ID and TENANT_ID go into the claims so
     * getCurrentUser can be checked against them.
     */
    static final String KEY = newKey();
    static final UUID USER_ID = UUID.randomUUID();
    static final UUID TENANT_ID = UUID.randomUUID();
    static final ObjectMapper MAPPER = new ObjectMapper();
    static final UUID ID = UUID.randomUUID();

    /**
     * One server and client serve the whole class, so credits charged to a subject add up across
     * test methods.
     */
    static DisposableServer server;
    static TbAiClient client;
    final TokenProvider tokens = tokens("alice", KEY);

    @BeforeAll
    static void startService() {
        server = AiServiceStub.start(0, KEY);
        client = new TbAiClient(baseUrl());
    }

    @AfterAll
    static void stopService() {
        server.disposeNow();
    }

    /**
     * 64 random bytes give a 512-bit key for HS512 signing, base64-encoded in the form the token
     * factory and the stub both take.
     */
    public static String newKey() {
        byte[] key = new byte[64];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    static String baseUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    /** A provider as callers write one: a minted token and one extra header (and an On-Behalf-Of to be overridden). */
    public static TokenProvider tokens(String subject, String key) {
        // Each token lasts five minutes and carries a credit limit of 500, which the usage check
        // reads back.
        String token = new TbAiTokenFactory("tests", key, Duration.ofMinutes(5)).createToken(subject,
                ProfileConfig.builder().maxAiCredits(500).build(),
                Map.of(TbAiClaims.USER_ID, USER_ID.toString(), TbAiClaims.TENANT_ID, TENANT_ID.toString()));
        return new TokenProvider() {
            @Override
            public String getToken() {
                return token;
            }

            @Override
            public Map<String, String> getAdditionalInfo() {
                return Map.of("X-Source", "tests", "On-Behalf-Of", "provider");
            }
        };
    }

    /** Checks the stand-in's echo of method, path, subject and the provider's extra header. */
    static JsonNode assertEcho(TbAiResponse response, String method, String path) {
        // The error supplier is evaluated only when the assertion fails, so a failed call shows
        // its error text.
        assertTrue(response.isSuccess(), response::getError);
        assertEquals(200, response.getStatus());
        JsonNode echo = response.getValue();
        // Method and path are compared as one string, so a mismatch shows both at once.
        assertEquals(method + " " + path, echo.get("method").asText() + " " + echo.get("path").asText());
        assertEquals("alice", echo.get("subject").asText());
        // path() yields a missing node instead of null, so an absent header fails the equals
        // rather than throwing.
        assertEquals("tests", echo.path("headers").path("X-Source").asText());
        return echo;
    }

    static JsonNode json(String text) throws Exception {
        return MAPPER.readTree(text);
    }

    @Test
    void refusesBadBaseUrls() {
        // Each value must be refused when the client is built, before any request: null, blank,
        // another scheme, no real scheme, and a scheme with no host.
        for (String url : new String[] {null, " ", "ftp://host", "localhost:8080", "http:/path"}) {
            assertThrows(IllegalArgumentException.class, () -> new TbAiClient(url), url);
        }
        new TbAiClient("https://ai.example.com/");
    }

    @Test
    void solutions() {
        assertEcho(client.startNewSolution(tokens), "POST", "/api/solution/start");
        assertEcho(client.getSolution(ID, tokens), "GET", "/api/solution/" + ID);
        assertEcho(client.getSolutions(tokens), "GET", "/api/solution/infos");
        assertEcho(client.createSolution(ID, tokens), "POST", "/api/solution/" + ID + "/create");
        assertEcho(client.deleteSolution(ID, tokens), "DELETE", "/api/solution/" + ID);
    }

    @Test
    void solutionSteps() throws Exception {
        // The step becomes a path segment by its enum name.
        TbAiResponse chat = client.sendSolutionMessage(ID, SolutionStep.INITIAL_CONFIGURATION, "add a meter", tokens);
        JsonNode echo = assertEcho(chat, "POST", "/api/solution/" + ID + "/INITIAL_CONFIGURATION/chat");
        assertEquals("add a meter", echo.get("body").asText());
        // 11 credits is the byte length of "add a meter", so the message goes out as raw text; as
        // a JSON string with quotes it would be 13 bytes.
        assertEquals(11, chat.getCreditsUsed());

        JsonNode data = json("{\"devices\":[1,2]}");
        // The data key "devices" becomes the last path segment, and the body is echoed back as
        // JSON equal to what was sent.
        assertEquals(data, assertEcho(client.updateData(ID, "devices", data, tokens), "PUT",
                "/api/solution/" + ID + "/devices").get("body"));
        assertEcho(client.clearStep(ID, SolutionStep.DASHBOARDS_CONFIGURATION, tokens), "DELETE",
                "/api/solution/" + ID + "/DASHBOARDS_CONFIGURATION/clear");
    }

    @Test
    void callsOnBehalfOfTbUser() throws Exception {
        JsonNode install = assertEcho(client.installSolution(ID, "tb-jwt", tokens), "POST", "/api/solution/" + ID + "/install");
        // The on-behalf-of token given to the call replaces the provider's own On-Behalf-Of value
        // "provider".
        assertEquals("tb-jwt", install.get("headers").get("On-Behalf-Of").asText());
        JsonNode uninstall = assertEcho(client.uninstallSolution(ID, "tb-jwt", tokens), "DELETE",
                "/api/solution/" + ID + "/uninstall");
        assertEquals("tb-jwt", uninstall.get("headers").get("On-Behalf-Of").asText());
        JsonNode dashboard = assertEcho(client.generateDashboard(ID, json("{\"kind\":\"overview\"}"), "tb-jwt", tokens),
                "POST", "/api/devices/" + ID + "/dashboard");
        assertEquals("tb-jwt", dashboard.get("headers").get("On-Behalf-Of").asText());
        assertEquals("overview", dashboard.get("body").get("kind").asText());
    }

    @Test
    void chats() throws Exception {
        JsonNode request = json("{\"title\":\"Plant\"}");
        assertEquals(request, assertEcho(client.createChat(request, tokens), "POST", "/api/chats").get("body"));
        assertEquals(request, assertEcho(client.updateChat(ID, request, tokens), "PATCH", "/api/chats/" + ID).get("body"));
        assertEcho(client.listChats(tokens), "GET", "/api/chats");
        assertEcho(client.deleteChat(ID, tokens), "DELETE", "/api/chats/" + ID);
        assertEcho(client.getChatMessages(ID, tokens), "GET", "/api/chats/" + ID + "/messages");
    }

    @Test
    void streamsChatTurn() throws Exception {
        JsonNode request = json("{\"message\":\"how warm is it\"}");
        // The stub splits the message on whitespace into one data event per word, then sends a
        // turn.end event holding the echo with status COMPLETED. So four words give events 0 to 3,
        // and the end event is at index 4.
        List<ServerSentEvent<String>> events = client.sendChatMessage(ID, request, "tb-jwt", tokens).collectList().block();
        assertEquals(List.of("how", "warm", "is", "it"), events.subList(0, 4).stream().map(ServerSentEvent::data).toList());
        assertEquals("turn.end", events.get(4).event());
        JsonNode end = json(events.get(4).data());
        assertEquals("tb-jwt", end.get("headers").get("On-Behalf-Of").asText());
        // The overload without a locale sends no Accept-Language header, while the one below sends
        // the given locale.
        assertFalse(end.get("headers").has("Accept-Language"));

        ServerSentEvent<String> last = client.sendChatMessage(ID, request, "tb-jwt", "de-DE", tokens).blockLast();
        assertEquals("de-DE", json(last.data()).get("headers").get("Accept-Language").asText());
    }

    @Test
    void account() throws Exception {
        // The stub builds the user from the USER_ID and TENANT_ID claims, so this checks that the
        // claims round-trip into UserInfo.
        UserInfo user = MAPPER.treeToValue(client.getCurrentUser(tokens).getValue(), UserInfo.class);
        assertEquals(USER_ID, user.getId());
        assertEquals(TENANT_ID, user.getTenantId());

        // A separate subject keeps the credits charged to alice by other tests out of this total.
        // The body {"a":"b"} is 9 bytes, so 9 credits are charged.
        TokenProvider bob = tokens("bob", KEY);
        assertEquals(9, client.createChat(json("{\"a\":\"b\"}"), bob).getCreditsUsed());
        ApiUsageInfo usage = MAPPER.treeToValue(client.getApiUsageInfo(bob).getValue(), ApiUsageInfo.class);
        // used is the 9 credits just charged, and the limit 500 comes from the profile claim in
        // bob's token.
        assertEquals(new ApiUsageInfo.ResourceUsage(9, 500), usage.usage().get(Resource.AI_CREDITS));

        assertEcho(client.deleteUserData(tokens), "DELETE", "/api/user");
        assertEcho(client.deleteTenantData(tokens), "DELETE", "/api/tenant");
        assertEcho(client.resolveToolApproval(json("{\"approved\":true}"), tokens), "POST", "/api/tools/resolve-approval");
    }

    @Test
    void failuresBecomeResponses() throws Exception {
        // A token signed with another key fails the stub's signature check, which answers 401 with
        // a message that starts with "Unauthorized".
        TbAiResponse wrongKey = client.getCurrentUser(tokens("alice", newKey()));
        assertEquals(401, wrongKey.getStatus());
        assertFalse(wrongKey.isSuccess());
        assertTrue(wrongKey.getError().startsWith("Unauthorized"), wrongKey.getError());

        // The extra path prefix makes no route match, so the stub sends 404 with no body, and the
        // error is "Not Found".
        TbAiResponse notFound = new TbAiClient(baseUrl() + "/missing").listChats(tokens);
        assertEquals(404, notFound.getStatus());
        assertEquals("Not Found", notFound.getError());

        int freePort;
        // Closing the socket frees the port, so nothing listens there. The client must turn the
        // refused connection into a 503 response with zero credits.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        TbAiResponse unavailable = new TbAiClient("http://127.0.0.1:" + freePort).listChats(tokens);
        assertEquals(503, unavailable.getStatus());
        assertEquals(0, unavailable.getCreditsUsed());
    }

}
