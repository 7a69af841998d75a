/*
 * Exercises the request bookkeeping of AbstractChannelSession through SilentSession. SilentSession
 * keeps each sent text and never delivers a reply, so a pending request ends only by timeout,
 * rejection or close. JUnit makes a new test instance for each method, so each test starts with a
 * fresh session whose pending limit is two and a fresh listener.
 */
package org.evriren.ai.common.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/** Request/reply rules of a session over a transport that never answers. */
class ChannelSessionRulesTest {

    final TbAiChannelClientTest.RecordingListener listener = new TbAiChannelClientTest.RecordingListener();
    final SilentSession session = new SilentSession(listener, 2);

    /** A transport that keeps what is sent and reports a close once per call. */
    static class SilentSession extends AbstractChannelSession {
        final List<String> sent = new ArrayList<>();
        boolean open = true;

        /**
         * maxPending goes to the base class, which counts requests that have no reply yet against
         * it.
         */
        SilentSession(ChannelFrameListener listener, int maxPending) {
            super(new ChannelFrameCodec(new ObjectMapper()), listener, maxPending);
        }

        @Override
        protected void sendText(String text) {
            sent.add(text);
        }

        /**
         * Every call reports onClosed, even a second one, so a close reported only once must come
         * from the base class.
         */
        @Override
        public void close(int code, String reason) {
            open = false;
            onClosed(code, reason);
        }

        @Override
        public boolean isOpen() {
            return open;
        }
    }

    /**
     * join wraps a failure in CompletionException; the cause is the error the session completed
     * the future with.
     */
    static Throwable failure(CompletableFuture<ChannelFrame> future) {
        return assertThrows(CompletionException.class, future::join).getCause();
    }

    @Test
    void requestTimesOut() {
        // The 50 ms timeout fails the future with TimeoutException, yet the frame was still sent
        // once before the wait began.
        CompletableFuture<ChannelFrame> reply = session.request(ChannelFrame.request("chat.list", null), Duration.ofMillis(50));
        assertInstanceOf(TimeoutException.class, failure(reply));
        assertEquals(1, session.sent.size());
    }

    @Test
    void pendingLimitAndDuplicateIdsFailWithoutSending() {
        // The first request registers this frame's id as pending.
        ChannelFrame first = ChannelFrame.request("chat.list", null);
        session.request(first, Duration.ofSeconds(5));
        // Sending the same frame again reuses its id while the first is still pending, so the
        // future fails at once and nothing is sent.
        assertTrue(failure(session.request(first, Duration.ofSeconds(5))).getMessage().startsWith("Duplicate request id"));
        // A second distinct id fills the limit of two pending requests.
        session.request(ChannelFrame.request("chat.list", null), Duration.ofSeconds(5));
        // A third request fails with "Too many pending requests" because two are still waiting.
        assertTrue(failure(session.request(ChannelFrame.request("chat.list", null), Duration.ofSeconds(5)))
                .getMessage().startsWith("Too many pending requests"));
        // Only the two accepted requests reached sendText; both rejected ones failed before
        // sending.
        assertEquals(2, session.sent.size());
        // A frame made with of() has no id, so request throws IllegalArgumentException directly
        // instead of returning a failed future.
        assertThrows(IllegalArgumentException.class, () -> session.request(ChannelFrame.of("chat.list", null), Duration.ofSeconds(5)));
    }

    @Test
    void closeIsReportedOnceAndFailsPendingRequests() {
        CompletableFuture<ChannelFrame> reply = session.request(ChannelFrame.request("chat.list", null), Duration.ofSeconds(5));
        // The first close fails the pending request with ChannelException. The second close, with
        // 1006, must not be passed on to the listener.
        session.close(ChannelProtocol.CLOSE_SESSION_NOT_RELIABLE, "unreliable");
        session.close(1006, "again");
        assertInstanceOf(ChannelException.class, failure(reply));
        assertEquals(List.of(ChannelProtocol.CLOSE_SESSION_NOT_RELIABLE), new ArrayList<>(listener.closes));
    }

}
