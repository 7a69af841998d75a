/*
 * Runs the client library end to end against a service at ai.url. It mints one signed token for a
 * user with a random tenant, makes three plain HTTP calls through TbAiClient, and streams one chat
 * turn as server-sent events. It then opens a channel session, sends a hello and makes one
 * request/reply exchange. The same token string serves every call through a lambda provider. On
 * the channel, connect must complete before send and request are used, and close ends the session.
 */
package org.evriren.ai.example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evriren.ai.common.channel.ChannelFrame;
import org.evriren.ai.common.channel.ChannelHello;
import org.evriren.ai.common.channel.ChannelProtocol;
import org.evriren.ai.common.channel.ChannelSession;
import org.evriren.ai.common.channel.OperationResult;
import org.evriren.ai.common.channel.TbAiChannelClient;
import org.evriren.ai.common.client.TbAiClaims;
import org.evriren.ai.common.client.TbAiClient;
import org.evriren.ai.common.client.TbAiTokenFactory;
import org.evriren.ai.common.data.user.ProfileConfig;

/**
 * Uses the library as a caller does, against a running service. Settings: {@code ai.url} (default
 * http://127.0.0.1:8780) and {@code ai.key}, the service's shared base64 key.
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        String baseUrl = System.getProperty("ai.url", "http://127.0.0.1:8780");
        // The first argument becomes the token's issuer and the duration its lifetime, so each
        // token from this factory has issuer "example" and expires one hour after it is issued.
        TbAiTokenFactory tokenFactory = new TbAiTokenFactory("example", System.getProperty("ai.key"), Duration.ofHours(1));
        // The profile config, with a credit limit of 1000, travels inside the token as a claim.
        // The tenant id is random, so each run acts for a fresh tenant.
        String token = tokenFactory.createToken("user@example.com", ProfileConfig.builder().maxAiCredits(1000).build(),
                Map.of(TbAiClaims.TENANT_ID, UUID.randomUUID().toString()));
        // The provider hands back the same minted string on every call instead of minting a new
        // token per request.
        TbAiClient.TokenProvider tokenProvider = () -> token;

        TbAiClient client = new TbAiClient(baseUrl);
        print("startNewSolution", client.startNewSolution(tokenProvider));
        print("getCurrentUser", client.getCurrentUser(tokenProvider));
        print("listChats", client.listChats(tokenProvider));
        JsonNode chatRequest = new ObjectMapper().createObjectNode().put("message", "hello from the example");
        // The third argument is the on-behalf-of token, and the example passes none. blockLast
        // waits until the event stream ends, so the chat turn is finished before the channel part
        // starts.
        client.sendChatMessage(UUID.randomUUID(), chatRequest, null, tokenProvider)
                .doOnNext(event -> System.out.println("event " + event.event() + ": " + event.data()))
                .blockLast();

        TbAiChannelClient channelClient = new TbAiChannelClient(baseUrl);
        // block waits for the WebSocket handshake with no timeout. The listener prints each
        // incoming frame re-encoded as JSON text, including frames that answer no request.
        ChannelSession session = channelClient.connect(tokenProvider,
                (s, frame) -> System.out.println("frame " + channelClient.codec().encode(frame))).block();
        // A frame made with of() carries no id, so it is only sent and never matched to a reply;
        // any answer reaches the listener above.
        session.send(ChannelFrame.of(ChannelProtocol.HELLO, channelClient.codec().toPayload(
                new ChannelHello(ChannelProtocol.VERSION, List.of(), "example", null))));
        // request assigns an id and completes the future when a frame with that id comes back.
        // After five seconds without one, the future fails and get throws.
        ChannelFrame reply = session.request(ChannelFrame.request(ChannelProtocol.SOLUTION_LIST, "{}"), Duration.ofSeconds(5)).get();
        System.out.println("solution.list: " + channelClient.codec().fromPayload(reply.payload(), OperationResult.class));
        session.close(ChannelProtocol.CLOSE_NORMAL, "done");
    }

    /**
     * getStatus, getCreditsUsed and getValue are printed as the response carries them, so failed
     * calls show their status here instead of throwing.
     */
    private static void print(String call, TbAiClient.TbAiResponse response) {
        System.out.println(call + ": status " + response.getStatus() + ", creditsUsed " + response.getCreditsUsed()
                + ", value " + response.getValue());
    }

}
