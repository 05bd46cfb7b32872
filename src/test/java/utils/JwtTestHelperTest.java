/*
 * Verifies JwtTestHelper's tokens and PEM files with jose4j and standard key loading. The helper's
 * private keyPair field is read by reflection, so the tests verify with the same public key the
 * helper signs with. Renaming that field breaks the first test. The public-key parser is shared
 * from KafkaConfigToolTest.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertThrows;

import io.confluent.common.security.util.PemUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.List;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.annotations.Test;

public class JwtTestHelperTest {

  @Test
  public void builtTokensVerifyAndExpire() throws Exception {
    JwtTestHelper helper = new JwtTestHelper();
    Field keyPair = JwtTestHelper.class.getDeclaredField("keyPair");
    keyPair.setAccessible(true);
    PublicKey publicKey = ((KeyPair) keyPair.get(helper)).getPublic();

    assertEquals(new JwtConsumerBuilder().setVerificationKey(publicKey).build()
        .processToClaims(helper.buildJwt("c1", "c2")).getStringListClaimValue("clusters"),
        List.of("c1", "c2"));
    // Given -60_000 as its first argument, buildJwt makes a token the consumer rejects; the test
    // expects it to be already expired.
    assertThrows(InvalidJwtException.class, () -> new JwtConsumerBuilder()
        .setVerificationKey(publicKey).build().processToClaims(helper.buildJwt(-60_000, "c1")));
  }

  @Test
  public void extractedPublicKeyVerifiesTheWrittenPair() throws Exception {
    Path privatePem = Files.createTempFile("keypair", ".pem");
    // writeKeys writes the pair to the first path and returns it. extractPublicKey then derives a
    // public PEM from that pair file alone.
    KeyPair keys = JwtTestHelper.writeKeys(privatePem, Files.createTempFile("public", ".pem"));
    Path publicPem = Files.createTempFile("extracted", ".pem");
    JwtTestHelper.extractPublicKey(privatePem, publicPem);

    // Signs with the private key writeKeys returned and verifies with the extracted public key.
    // This only passes if extraction yields the matching key.
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload("{\"sub\":\"franz\"}");
    jws.setKey(keys.getPrivate());
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    JsonWebSignature verifier = new JsonWebSignature();
    verifier.setCompactSerialization(jws.getCompactSerialization());
    verifier.setKey(KafkaConfigToolTest.publicKey(publicPem));
    assertEquals(verifier.verifySignature(), true);
  }

  @Test
  public void writtenPemFilesLoad() throws Exception {
    // createJwtPublicKey returns the path it was given. The file must parse as an X.509 RSA public
    // key.
    Path publicPem = JwtTestHelper.createJwtPublicKey(Files.createTempFile("public", ".pem"));
    assertEquals(KafkaConfigToolTest.publicKey(publicPem).getAlgorithm(), "RSA");

    Path pairPem = Files.createTempFile("keypair", ".pem");
    JwtTestHelper.generateKeyPair(pairPem);
    try (InputStream in = Files.newInputStream(pairPem)) {
      // The file generateKeyPair writes must load as a PEM key pair.
      assertEquals(PemUtils.loadKeyPair(in).getPrivate().getAlgorithm(), "RSA");
    }
  }
}
