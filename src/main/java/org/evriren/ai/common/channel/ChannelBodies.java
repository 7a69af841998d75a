package org.evriren.ai.common.channel;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import lombok.experimental.UtilityClass;

/**
 * Chooses how an HTTP body travels inside a channel frame: as UTF-8 text when its content type is
 * textual and in no other charset, otherwise as base64 so arbitrary binary bytes survive intact.
 */
@UtilityClass
public class ChannelBodies {

    public static final String UTF8 = "utf8";
    public static final String BASE64 = "base64";

    /**
     * A null content type means base64. Matching ignores case and parameters, so
     * "Application/ld+json; charset=utf-8" is sent as utf8; a charset other than UTF-8 means base64.
     */
    public static String encoding(String contentType) {
        if (contentType == null) {
            return BASE64;
        }
        String type = contentType.toLowerCase(Locale.ROOT);
        int charset = type.indexOf("charset=");
        boolean utf8 = charset < 0 || type.substring(charset + 8).replace("\"", "").startsWith("utf-8");
        boolean textual = type.startsWith("text/")
                || type.startsWith("application/json")
                || type.contains("+json")
                || type.startsWith("application/xml")
                || type.contains("+xml");
        return textual && utf8 ? UTF8 : BASE64;
    }

    public static String encode(byte[] body, String encoding) {
        // An empty body travels as null, and decode turns null back into an empty array.
        if (body == null || body.length == 0) {
            return null;
        }
        return UTF8.equals(encoding) ? new String(body, StandardCharsets.UTF_8) : Base64.getEncoder().encodeToString(body);
    }

    public static byte[] decode(String body, String encoding) {
        if (body == null) {
            return new byte[0];
        }
        // Any encoding other than base64, including null, is decoded as UTF-8.
        return BASE64.equals(encoding) ? Base64.getDecoder().decode(body) : body.getBytes(StandardCharsets.UTF_8);
    }

}
