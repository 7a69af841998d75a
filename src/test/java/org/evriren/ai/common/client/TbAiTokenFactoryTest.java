/*
 * Mints a token with TbAiTokenFactory and parses it separately with JJWT, using the decoded shared
 * key as an HmacSHA512 key. The test then checks the algorithm, the subject, the profile and
 * tenant claims, the issuer, and the lifetime.
 */
package org.evriren.ai.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;

import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.evriren.ai.common.data.user.ProfileConfig;
import org.junit.jupiter.api.Test;

/** Job 9: the token verifies with the shared key and carries the claims. */
class TbAiTokenFactoryTest {

    @Test
    void issuesSignedToken() throws Exception {
        String key = TbAiClientTest.newKey();
        ProfileConfig profile = ProfileConfig.builder().maxAiCredits(250).build();
        // The extra "iss" claim "forged" must not replace the factory's own issuer "tb", as the
        // check below confirms.
        String token = new TbAiTokenFactory("tb", key, Duration.ofHours(1))
                .createToken("alice", profile, Map.of(TbAiClaims.TENANT_ID, "t-1", "iss", "forged"));

        Jws<Claims> jws = Jwts.parser()
                .verifyWith(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA512"))
                .build().parseSignedClaims(token);
        Claims claims = jws.getPayload();
        assertEquals("HS512", jws.getHeader().getAlgorithm());
        assertEquals("alice", claims.getSubject());
        // The profile is stored as its Jackson JSON string, not as a nested claim object.
        assertEquals(new ObjectMapper().writeValueAsString(profile), claims.get(TbAiClaims.PROFILE_CONFIG, String.class));
        assertEquals("t-1", claims.get(TbAiClaims.TENANT_ID));
        assertEquals("tb", claims.getIssuer());
        // One hour is 3,600,000 ms between the issued-at and expiration times.
        assertEquals(3_600_000, claims.getExpiration().getTime() - claims.getIssuedAt().getTime());
    }

}
