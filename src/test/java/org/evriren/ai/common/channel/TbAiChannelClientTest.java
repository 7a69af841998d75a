/*
 * Runs TbAiChannelClient against AiServiceStub on a free local port, with tokens signed by the key
 * both sides share. For each text frame, the stub replies to a frame with an id with an
 * OPERATION_RESULT that echoes the parsed payload and charges its byte length as credits. It
 * answers a hello with a wrong version with an error frame, and echoes anything else back as it
 * came, even text it cannot parse. The tests cover URI mapping, handshake authorization, reply
 * matching, use after close, and closing on a malformed frame. RecordingListener queues each
 * callback so a test can wait on it with a poll timeout.
 */
package org.evriren.ai.common.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evriren.ai.common.client.TbAiClient.TokenProvider;
import org.evriren.ai.common.client.TbAiClientTest;
import org.evriren.ai.stub.AiServiceStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.Disposable;
import reactor.netty.DisposableServer;

/** Jobs 10-12: channel sessions against the stand-in AI service. */
class TbAiChannelClientTest {

    /**
     * Created once for the class and handed to the stub, so tokens made from KEY pass its check
     * and tokens from any other key fail it.
     */
    static final String KEY = TbAiClientTest.newKey();
    static DisposableServer server;
    static TbAiChannelClient client;
    final TokenProvider tokens = TbAiClientTest.tokens("alice", KEY);
    final RecordingListener listener = new RecordingListener();

    @BeforeAll
    static void startService() {
        // Port 0 lets the server pick a free port, which the client URL then reads back.
        server = AiServiceStub.start(0, KEY);
        client = new TbAiChannelClient("http://127.0.0.1:" + server.port());
    }

    @AfterAll
    static void stopService() {
        server.disposeNow();
    }

    /** Records every callback; protocol errors keep the default handling. */
    static class RecordingListener implements ChannelFrameListener {
        final BlockingQueue<ChannelFrame> frames = new LinkedBlockingQueue<>();
        final BlockingQueue<ChannelException> protocolErrors = new LinkedBlockingQueue<>();
        final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();

        @Override
        public void onFrame(ChannelSession session, ChannelFrame frame) {
            frames.add(frame);
        }

        @Override
        public void onProtocolError(ChannelSession session, ChannelException error) {
            protocolErrors.add(error);
            // Delegating keeps the default handling, and the malformed-frame test relies on it to
            // see the session closed with CLOSE_PROTOCOL_ERROR.
            ChannelFrameListener.super.onProtocolError(session, error);
        }

        @Override
        public void onClose(ChannelSession session, int code, String reason) {
            closes.add(code);
        }
    }

    @Test
    void connectsWithBearerToken() throws Exception {
        // http maps to ws and https to wss. A base path is kept without its trailing slash, and
        // the channel path /api/ws/v1 is appended.
        assertEquals(URI.create("wss://ai.example.com/base/api/ws/v1"),
                TbAiChannelClient.toWebSocketUri("https://ai.example.com/base/"));
        assertEquals(URI.create("ws://127.0.0.1:1/api/ws/v1"), TbAiChannelClient.toWebSocketUri("http://127.0.0.1:1"));
        // Any scheme other than http or https is refused.
        assertThrows(IllegalArgumentException.class, () -> TbAiChannelClient.toWebSocketUri("ftp://host"));

        ChannelSession session = client.connect(tokens, listener).block(Duration.ofSeconds(5));
        assertTrue(session.isOpen());
        session.close(ChannelProtocol.CLOSE_NORMAL, "bye");

        TokenProvider wrongKey = TbAiClientTest.tokens("alice", TbAiClientTest.newKey());
        // The stub answers the upgrade request with 401 before any WebSocket exists, so the
        // failure of connect must name that status.
        Exception refused = assertThrows(Exception.class, () -> client.connect(wrongKey, listener).block(Duration.ofSeconds(5)));
        assertTrue(refused.getMessage().contains("401"), refused.getMessage());

        // Cancelling before the handshake is answered closes the connection.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(5000);
            Disposable connecting = new TbAiChannelClient("http://127.0.0.1:" + silent.getLocalPort())
                    .connect(tokens, listener).subscribe();
            try (Socket accepted = silent.accept()) {
                accepted.setSoTimeout(5000);
                connecting.dispose();
                accepted.getInputStream().readAllBytes();
            }
        }
    }

    @Test
    void sendsFramesAndMatchesReplies() throws Exception {
        ChannelSession session = client.connect(tokens, listener).block(Duration.ofSeconds(5));
        // withOp attaches an op name, which the reply must carry back together with the request's
        // id.
        ChannelFrame request = ChannelFrame.request(ChannelProtocol.SOLUTION_LIST, "{\"page\":1}").withOp("op-1");
        ChannelFrame reply = session.request(request, Duration.ofSeconds(5)).get(5, TimeUnit.SECONDS);
        // reply() copies id and op from the request, so this checks that the matched reply carries
        // both back unchanged.
        assertEquals(ChannelFrame.reply(ChannelProtocol.OPERATION_RESULT, request, reply.payload()), reply);
        OperationResult result = client.codec().fromPayload(reply.payload(), OperationResult.class);
        // The stub returns status 200, the payload parsed as the body, and 10 credits, the byte
        // length of {"page":1}.
        assertEquals(new OperationResult(200, client.codec().fromPayload("{\"page\":1}", JsonNode.class), 10), result);

        // Version 99 differs from VERSION, so the stub answers with an error frame. It has no id,
        // so it reaches the listener's onFrame rather than any request future.
        session.send(ChannelFrame.of(ChannelProtocol.HELLO, client.codec().toPayload(new ChannelHello(99, List.of(), "t", null))));
        ChannelFrame error = listener.frames.poll(5, TimeUnit.SECONDS);
        assertEquals(ChannelProtocol.ERROR, error.type());
        assertEquals(ChannelError.UNSUPPORTED_VERSION, client.codec().fromPayload(error.payload(), ChannelError.class).code());

        session.close(ChannelProtocol.CLOSE_NORMAL, "done");
        assertFalse(session.isOpen());
        // After close, send throws at once, while request reports the same kind of failure through
        // its future.
        assertThrows(ChannelException.class, () -> session.send(ChannelFrame.of(ChannelProtocol.CANCEL, null)));
        CompletionException failed = assertThrows(CompletionException.class,
                () -> session.request(ChannelFrame.request(ChannelProtocol.CHAT_LIST, null), Duration.ofSeconds(5)).join());
        assertInstanceOf(ChannelException.class, failed.getCause());
    }

    @Test
    void reportsFramesProtocolErrorsAndCloseOnce() throws Exception {
        ChannelSession session = client.connect(tokens, listener).block(Duration.ofSeconds(5));
        ChannelFrame event = ChannelFrame.of(ChannelProtocol.CHAT_EVENT, "{\"name\":\"n\"}");
        // A frame without an id is echoed back by the stub and arrives at onFrame equal to what
        // was sent.
        session.send(event);
        assertEquals(event, listener.frames.poll(5, TimeUnit.SECONDS));

        // The payload is embedded raw, so the frame's text is not valid JSON. The stub cannot
        // decode it and echoes it back, and the client then fails to decode the echo.
        session.send(ChannelFrame.of(ChannelProtocol.CHAT_EVENT, "{broken"));
        assertTrue(listener.protocolErrors.poll(5, TimeUnit.SECONDS).getMessage().startsWith("Malformed frame"));
        assertEquals(ChannelProtocol.CLOSE_PROTOCOL_ERROR, listener.closes.poll(5, TimeUnit.SECONDS));
        assertFalse(session.isOpen());
        // Waits 300 ms to make sure no second close is reported after the protocol-error close.
        assertEquals(null, listener.closes.poll(300, TimeUnit.MILLISECONDS));
    }

}
