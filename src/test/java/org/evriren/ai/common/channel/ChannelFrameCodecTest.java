/*
 * Checks the channel's JSON layer. ChannelFrameCodec turns frames to and from text, every payload
 * record must survive a toPayload/fromPayload round trip, and ChannelBodies chooses and applies an
 * encoding for HTTP bodies carried in frames. The codec is taken from a TbAiChannelClient built
 * with a base URL on port 1; no session is opened, the client only supplies its codec.
 */
package org.evriren.ai.common.channel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evriren.ai.common.data.solution.SolutionStep;
import org.junit.jupiter.api.Test;

/** Jobs 13-14: the frame codec, typed payloads and HTTP bodies in frames. */
class ChannelFrameCodecTest {

    final ChannelFrameCodec codec = new TbAiChannelClient("http://127.0.0.1:1").codec();

    @Test
    void encodesAndDecodesFrames() {
        ChannelFrame frame = new ChannelFrame("chat.send", "1", null, "{\"b\": [1, 2]}", "op");
        String text = codec.encode(frame);
        // The payload is written into the text as given, with its spaces kept. The field order is
        // type, id, op, payload, and the null third component does not appear at all.
        assertEquals("{\"type\":\"chat.send\",\"id\":\"1\",\"op\":\"op\",\"payload\":{\"b\": [1, 2]}}", text);
        // Decoding re-serializes the payload, so "[1, 2]" comes back as "[1,2]". Frame equality
        // therefore compares normalized payload text, not the original text.
        assertEquals(new ChannelFrame("chat.send", "1", null, "{\"b\":[1,2]}", "op"), codec.decode(text));
        // A numeric id decodes to a null id and a JSON null payload to a null payload. A missing
        // op gives the frame that the four-argument constructor builds.
        assertEquals(new ChannelFrame("t", null, null, null), codec.decode("{\"type\":\"t\",\"id\":7,\"payload\":null}"));

        // Each input must throw ChannelException: text that is not JSON, a JSON array, no type, a
        // blank type and a non-string type. The input is passed as the assertion message so a
        // failure names it.
        for (String malformed : new String[] {"not json", "[1]", "{\"id\":\"1\"}", "{\"type\":\" \"}", "{\"type\":5}"}) {
            assertThrows(ChannelException.class, () -> codec.decode(malformed), malformed);
        }
    }

    @Test
    void typedPayloadsRoundTrip() {
        JsonNode json = new ObjectMapper().createObjectNode().put("k", "v");
        UUID id = UUID.randomUUID();
        // One instance of each payload record, with nested JsonNode, enum, list and map
        // components, so the round trip covers every kind of field.
        List<Object> payloads = List.of(
                new ChannelHello(ChannelProtocol.VERSION, List.of(ChannelProtocol.TURN_RESUME_CAPABILITY), "web", 1024L),
                new ChatTurnRequest(id, json, "de"), new SolutionChatRequest(id, SolutionStep.INITIAL_CONFIGURATION, "m", List.of(id)),
                new TbHttpRequest("GET", "/api/x", "a=1", Map.of("Accept", List.of("*/*")), "b", ChannelBodies.UTF8, 100L),
                new TbHttpResponse(200, Map.of("X", List.of("y")), "AA==", ChannelBodies.BASE64),
                new OperationResult(201, json, 3), new ChannelError(ChannelError.DRAINING, "m"),
                new ChatEventPayload("n", json), new TurnEnd(TurnEnd.Status.CANCELLED),
                new ResourceUploadRequest("a.txt", "text/plain", "aGk="), new ChatOperationRequest(id, json),
                new SolutionStepRequest(id, SolutionStep.DASHBOARDS_CONFIGURATION), new SolutionDataRequest(id, "k", json),
                new DashboardOperationRequest(id, json), new SolutionOperationRequest(id), new ResourceOperationRequest(id));
        for (Object payload : payloads) {
            // Record equality compares every component, so this fails if any field is lost or
            // changed by serializing and reading back.
            assertEquals(payload, codec.fromPayload(codec.toPayload(payload), payload.getClass()));
        }
        // Null fields are not handled the same in every record. The two-argument ChatTurnRequest
        // serializes only chatId and request, with no entry for its null third component.
        assertEquals("{\"chatId\":\"" + id + "\",\"request\":{\"k\":\"v\"}}", codec.toPayload(new ChatTurnRequest(id, json)));
        // OperationResult writes its null body as an explicit "body":null, unlike the omitted
        // field above.
        assertEquals("{\"status\":204,\"body\":null,\"creditsUsed\":0}", codec.toPayload(new OperationResult(204, null, 0)));
        // Unknown properties such as "extra" are ignored when reading a payload, not rejected.
        assertEquals(new ChannelError("c", "m"), codec.fromPayload("{\"code\":\"c\",\"message\":\"m\",\"extra\":1}", ChannelError.class));
        // A null object gives a null payload, but reading a null payload into a record throws, and
        // so does a JSON array where an object is expected.
        assertNull(codec.toPayload(null));
        assertThrows(ChannelException.class, () -> codec.fromPayload(null, ChannelError.class));
        assertThrows(ChannelException.class, () -> codec.fromPayload("[1]", ChannelError.class));
    }

    @Test
    void carriesHttpBodies() {
        // Matching ignores letter case. UTF8 is chosen for JSON types, text types with no charset
        // or with utf-8, and +xml types such as svg. BASE64 is chosen for binary types, text
        // declared in another charset, and an unknown (null) content type.
        assertEquals(ChannelBodies.UTF8, ChannelBodies.encoding("Application/ld+json; charset=utf-8"));
        assertEquals(ChannelBodies.UTF8, ChannelBodies.encoding("text/csv"));
        assertEquals(ChannelBodies.UTF8, ChannelBodies.encoding("image/svg+xml"));
        assertEquals(ChannelBodies.BASE64, ChannelBodies.encoding("image/png"));
        assertEquals(ChannelBodies.BASE64, ChannelBodies.encoding("text/plain; charset=ISO-8859-1"));
        assertEquals(ChannelBodies.BASE64, ChannelBodies.encoding(null));

        byte[] binary = {0, (byte) 0xff, 10};
        // The bytes 0x00 0xff 0x0a base64-encode to "AP8K" and decode back to the same three
        // bytes.
        assertEquals("AP8K", ChannelBodies.encode(binary, ChannelBodies.BASE64));
        assertArrayEquals(binary, ChannelBodies.decode("AP8K", ChannelBodies.BASE64));
        byte[] text = "grüße".getBytes(StandardCharsets.UTF_8);
        // UTF8 carries the text as it is, so the non-ASCII letters survive unchanged. Decoding
        // with a null encoding treats the body as UTF-8.
        assertEquals("grüße", ChannelBodies.encode(text, ChannelBodies.UTF8));
        assertArrayEquals(text, ChannelBodies.decode("grüße", null));
        // An empty body encodes to a null payload, and a null payload decodes to an empty array,
        // so empty and missing bodies map onto each other.
        assertNull(ChannelBodies.encode(new byte[0], ChannelBodies.BASE64));
        assertArrayEquals(new byte[0], ChannelBodies.decode(null, ChannelBodies.BASE64));
    }

}
