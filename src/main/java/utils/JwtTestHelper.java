package utils;

import io.confluent.common.security.util.PemUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;

/** A helper class for generating a JWT signing key pair as well as creating JWT tokens. */
public final class JwtTestHelper {
  /**
   * Every instance signs with its own fresh key pair, so tokens from one helper verify only
   * against that instance's public key.
   */
  private final KeyPair keyPair = generateKeyPair();

  /**
   * Build a JWT token with default values and the provided cluster ids.
   */
  public String buildJwt(final String... clusterIds) {
    // The default lifetime is one hour from now.
    return buildJwt(TimeUnit.HOURS.toMillis(1), clusterIds);
  }

  /**
   * Build a JWT token with the given time to expire and clusterIds for 'clusters' claim.
   */
  public String buildJwt(final long expiryMs, final String... clusterIds) {
    // The expiry is counted from the moment of the call; a negative expiryMs gives a token that
    // has already expired.
    final long expirationMs =
        Instant.now().toEpochMilli() + expiryMs;

    final JwtClaims claims = new JwtClaims();
    claims.setIssuer("Confluent");
    claims.setExpirationTime(NumericDate.fromMilliseconds(expirationMs));
    claims.setJwtId("000-111-222-333");
    claims.setStringListClaim("clusters", clusterIds);
    claims.setSubject("franz");

    return buildJwt(claims);
  }

  /**
   * Build a JWT token with the given claims.
   */
  public String buildJwt(final JwtClaims claims) {
    try {
      final JsonWebSignature jws = new JsonWebSignature();
      jws.setPayload(claims.toJson());
      jws.setKey(keyPair.getPrivate());
      jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
      // Any jose4j failure is rethrown unchecked so callers need no checked exception handling.
      return jws.getCompactSerialization();
    } catch (final Exception e) {
      throw new RuntimeException("Failed to build JWT", e);
    }
  }

  /**
   * Writes just the public key of a newly generated key pair to file.
   *
   * @param file the filename to create.
   * @return {@code file}, again.
   */
  public static Path createJwtPublicKey(final Path file) {
    // This key pair is discarded after writing, so nothing can ever sign a token that verifies
    // against this public key.
    final KeyPair keyPair = generateKeyPair();

    // CREATE with TRUNCATE_EXISTING overwrites an existing file instead of appending to it.
    try (OutputStream os = Files.newOutputStream(
        file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keyPair.getPublic());
      return file;
    } catch (final IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  public static void generateKeyPair(final Path pemOut) {
    final KeyPair keyPair = generateKeyPair();
    try (OutputStream os = Files.newOutputStream(
        pemOut, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keyPair);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to load JWT PEM file", e);
    }
  }

  /**
   * Extracts the public key from the supplied {@code pemIn} into {@code pemOut}.
   *
   * @param pemIn source PEM containing the full key pair.
   * @param pemOut target location for the generated PEM containing just the public key.
   */
  public static void extractPublicKey(final Path pemIn, final Path pemOut) {
    try (InputStream pemStream = new FileInputStream(pemIn.toFile())) {
      final KeyPair keys = PemUtils.loadKeyPair(pemStream);
      writePublicKey(pemOut, keys);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to extract public key from pem", e);
    }
  }

  /**
   * Both files come from the same pair, and the pair is returned so tokens can be signed with the
   * private key.
   */
  public static KeyPair writeKeys(final Path privateOut, final Path publicOut) {
    final KeyPair keyPair = generateKeyPair();
    writeKeyPair(privateOut, keyPair);
    writePublicKey(publicOut, keyPair);
    return keyPair;
  }

  private static void writeKeyPair(final Path out, final KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(
        out, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writeKeyPair(os, keys);
    } catch (final IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  public static void writePublicKey(final Path out, final KeyPair keys) {
    try (OutputStream os = Files.newOutputStream(
        out, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
      PemUtils.writePublicKey(os, keys.getPublic());
    } catch (final IOException e) {
      throw new RuntimeException("Failed to write PEM encoded private key", e);
    }
  }

  /**
   * Synchronized so that instance fields and static callers creating pairs at once share the
   * generator setup one at a time; each pair is 2048-bit RSA.
   */
  private static synchronized KeyPair generateKeyPair() {
    try {
      final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (final Exception e) {
      throw new RuntimeException("Failed to generate key pair", e);
    }
  }
}
