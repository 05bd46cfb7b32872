package io.confluent.tokenapi.jwt;

import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.util.Map;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

/**
 * Stand-in for the token service's JWT provider: signs RS256 tokens with the key pair in the PEM
 * file at "token.key.path".
 */
public class JwtProvider {

  private KeyPair keyPair;
  private String issuer;

  public void configure(Map<String, ?> configs) {
    String keyPath = (String) configs.get("token.key.path");
    try (InputStream in = new FileInputStream(keyPath)) {
      keyPair = PemUtils.loadKeyPair(in);
    } catch (IOException e) {
      throw new ConfigException("Failed to load token key pair from " + keyPath + ": " + e);
    }
    // The default is the issuer that JwtTestHelper writes.
    Object configuredIssuer = configs.get("token.issuer");
    issuer = configuredIssuer != null ? (String) configuredIssuer : "Confluent";
  }

  public String newJwsToken(KafkaPrincipal principal, String[] groups) throws JoseException {
    JwtClaims claims = claims(principal);
    claims.setStringListClaim("groups", groups);
    return sign(claims);
  }

  public String newJwsToken(String orgResourceId, KafkaPrincipal principal, String... audience)
      throws JoseException {
    JwtClaims claims = claims(principal);
    claims.setStringClaim("orgResourceId", orgResourceId);
    claims.setAudience(audience);
    return sign(claims);
  }

  private JwtClaims claims(KafkaPrincipal principal) {
    JwtClaims claims = new JwtClaims();
    claims.setSubject(principal.getName());
    claims.setIssuer(issuer);
    claims.setIssuedAtToNow();
    claims.setExpirationTimeMinutesInTheFuture(60);
    return claims;
  }

  private String sign(JwtClaims claims) throws JoseException {
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(keyPair.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }
}
