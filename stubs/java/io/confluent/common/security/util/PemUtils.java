package io.confluent.common.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Stand-in for the PEM helpers of the outside security library: writes and reads PEM text with
 * BouncyCastle, so a pair written by writeKeyPair loads back as the same keys.
 */
public final class PemUtils {

  private PemUtils() { }

  public static void writePublicKey(OutputStream out, PublicKey publicKey) throws IOException {
    writePem(out, publicKey);
  }

  public static void writeKeyPair(OutputStream out, KeyPair keyPair) throws IOException {
    writePem(out, keyPair.getPrivate());
  }

  public static KeyPair loadKeyPair(InputStream in) throws IOException {
    Object pem = new PEMParser(new InputStreamReader(in, StandardCharsets.US_ASCII)).readObject();
    if (!(pem instanceof PEMKeyPair)) {
      throw new IOException("No PEM key pair found");
    }
    return new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) pem);
  }

  private static void writePem(OutputStream out, Object key) throws IOException {
    // The writer is flushed, not closed: the caller owns the stream.
    JcaPEMWriter writer =
        new JcaPEMWriter(new OutputStreamWriter(out, StandardCharsets.US_ASCII));
    writer.writeObject(key);
    writer.flush();
  }
}
