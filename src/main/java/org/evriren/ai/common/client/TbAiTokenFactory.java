/*
 * Issues JWTs signed with HMAC-SHA512. The constructor decodes the Base64 key once, and each
 * createToken call combines subject, JSON-serialized profile config, caller claims, issuer and a
 * validity window into one compact token.
 */
package org.evriren.ai.common.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ClaimsBuilder;
import io.jsonwebtoken.Jwts;

import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import org.evriren.ai.common.data.user.ProfileConfig;

public class TbAiTokenFactory {

    private final String issuer;

    private final SecretKey secretKey;

    private final TemporalAmount expirationTime;

    private final ObjectMapper jsonMapper = new ObjectMapper();

    public TbAiTokenFactory(String issuer, String aiServiceKeyBase64, TemporalAmount expirationTime) {
        this.issuer = issuer;
        // Base64 decoding throws IllegalArgumentException on malformed input, and jjwt rejects
        // HS512 keys shorter than 512 bits when signing.
        this.secretKey = new SecretKeySpec(Base64.getDecoder().decode(aiServiceKeyBase64), "HmacSHA512");
        this.expirationTime = expirationTime;
    }

    /**
     * Later additions win on key clashes, so an entry in other can replace the subject or profile
     * config. Issuer, issue time and expiry are set afterwards and always prevail. With one hour
     * as expirationTime, the token expires one hour after issue. SneakyThrows lets a profile
     * serialization error escape unchecked.
     */
    @SneakyThrows
    public String createToken(String subject, ProfileConfig profileConfig, Map<String, Object> other) {
        Instant now = Instant.now();

        ClaimsBuilder claims = Jwts.claims()
                .subject(subject)
                .add(TbAiClaims.PROFILE_CONFIG, jsonMapper.writeValueAsString(profileConfig))
                .add(other)
                .issuer(issuer)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(expirationTime)));

        return Jwts.builder()
                .claims(claims.build())
                .signWith(secretKey, Jwts.SIG.HS512)
                .compact();
    }

}
