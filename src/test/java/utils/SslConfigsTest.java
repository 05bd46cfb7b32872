/*
 * Checks that SslConfigs gives a server config that accepts its trusted client and refuses the
 * untrusted one. It does a real TLS handshake on localhost, with SSLContexts built from the
 * keystore and truststore entries of each config map.
 */
package utils;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.testng.annotations.Test;

public class SslConfigsTest {

  @Test
  public void serverRequiresATrustedClientCertificate() throws Exception {
    SslConfigs ssl = new SslConfigs();
    // A fresh SslConfigs is used for both cases, so the same server config is tried against each
    // client config.
    assertTrue(handshake(ssl.serverConfigs(), ssl.clientConfigs()));
    assertFalse(handshake(ssl.serverConfigs(), ssl.untrustedClientConfigs()));
  }

  /** Returns whether the server side of a handshake on localhost succeeds. */
  private static boolean handshake(Map<String, String> serverConfigs,
      Map<String, String> clientConfigs) throws Exception {
    // Port 0 binds any free port, which the client reads back through getLocalPort.
    try (SSLServerSocket server = (SSLServerSocket)
        context(serverConfigs).getServerSocketFactory().createServerSocket(0)) {
      // Client certificates are demanded only when the config says REQUIRED. Otherwise the server
      // accepts any client, and the untrusted case would return true.
      server.setNeedClientAuth("REQUIRED".equals(serverConfigs.get("ssl.client.authentication")));
      // accept blocks until the client below connects, so it runs on another thread. A failed
      // server-side handshake throws an IOException, which maps to false.
      CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> {
        try (SSLSocket socket = (SSLSocket) server.accept()) {
          socket.startHandshake();
          return true;
        } catch (IOException e) {
          return false;
        }
      });
      try (SSLSocket socket = (SSLSocket) context(clientConfigs).getSocketFactory()
          .createSocket("localhost", server.getLocalPort())) {
        // If the client's handshake fails, the socket is still closed on leaving the block, which
        // ends the server's wait.
        socket.startHandshake();
      } catch (IOException e) {
        // The server's side tells the outcome.
      }
      // Bounded wait, so a handshake that hangs fails the test with a TimeoutException instead of
      // blocking it.
      return accepted.get(10, TimeUnit.SECONDS);
    }
  }

  /**
   * The keystore password opens the store and the key password recovers the private key from it.
   * KeyStore.getInstance(File, char[]) detects the store type itself.
   */
  private static SSLContext context(Map<String, String> configs) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File(configs.get("ssl.keystore.location")),
            configs.get("ssl.keystore.password").toCharArray()),
        configs.get("ssl.key.password").toCharArray());
    TrustManagerFactory trust =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(KeyStore.getInstance(new File(configs.get("ssl.truststore.location")),
        configs.get("ssl.truststore.password").toCharArray()));
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
    return context;
  }
}
