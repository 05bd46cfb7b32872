/*
 * Creates, per instance, temporary JKS keystores for one server and for each client common name,
 * each holding a freshly generated key pair and its certificate. Every certificate is collected by
 * alias and written into a single truststore, so the server and all listed clients trust each
 * other. The config methods only return maps pointing at these files with the shared password;
 * untrustedClientConfigs adds a keystore whose certificate never reaches the truststore.
 */
package utils;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.types.Password;
import org.apache.kafka.test.TestSslUtils;

/**
 * Holds configuration for SSL testing
 **/
public class SslConfigs {

  private final File trustStore;
  private final Map<String, File> clientKeystores;
  private final File serverKeystore;
  /**
   * One password is used for every keystore, key and truststore this class writes.
   */
  static final String sslPassword = "test1234";
  private final String san;

  public SslConfigs() throws Exception {
    this(Collections.singletonList("localhost"));
  }

  /**
   * "localhost" is always added so that clientConfigs() without arguments finds a keystore; the
   * list is copied first so the caller's list, possibly immutable like the singletonList from the
   * other constructor, is not changed.
   */
  public SslConfigs(List<String> clientCommonNames) throws Exception {
    if (!clientCommonNames.contains("localhost")) {
      clientCommonNames = new ArrayList<>(clientCommonNames);
      clientCommonNames.add("localhost");
    }

    this.san = "localhost";
    this.serverKeystore = File.createTempFile("SslTest-server-keystore", ".jks");

    // Filled by each createKeystoreWithCert call; the truststore is built only after all keystores
    // so it holds every certificate.
    final Map<String, X509Certificate> certs = new HashMap<>();
    createKeystoreWithCert(serverKeystore, "localhost", "server", certs, sslPassword);

    this.clientKeystores = new HashMap<>();
    // A duplicate name overwrites both the map entry and the certificate alias "client-<name>", so
    // only the last keystore for that name is kept and trusted.
    for (final String cn : clientCommonNames) {
      clientKeystores.put(cn, File.createTempFile("SslTest-client-keystore-" + cn, ".jks"));
      createKeystoreWithCert(clientKeystores.get(cn), cn, "client-" + cn, certs, sslPassword);
    }

    this.trustStore = File.createTempFile("SslTest-truststore", ".jks");
    TestSslUtils.createTrustStore(trustStore.getAbsolutePath(), new Password(sslPassword), certs);
  }

  @SuppressWarnings("deprecation")
  private void createKeystoreWithCert(final File file, final String cn,
                                      final String alias,
                                      final Map<String, X509Certificate> certs,
                                      final String sslPassword) throws Exception {
    final KeyPair keypair = TestSslUtils.generateKeyPair("RSA");
    // Every certificate, server and client alike, carries the same SAN "localhost"; only the CN
    // differs, for example "CN=alice, O=client".
    final X509Certificate cCert = new TestSslUtils.CertificateBuilder(30, "SHA1withRSA")
        .sanDnsNames(new String[]{san}).generate("CN=" + cn + ", O=client", keypair);
    TestSslUtils.createKeyStore(file.getPath(), new Password(sslPassword),
        new Password(sslPassword),
        alias, keypair.getPrivate(), cCert);
    // Adds the certificate under its keystore alias to the caller's map; that map, not the
    // keystore, decides what is trusted.
    certs.put(alias, cCert);
  }

  public Map<String, String> serverConfigs() {
    final Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", serverKeystore.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    // Client certificates are demanded by default; the overload below replaces only this one
    // entry.
    sslConfigs.put("ssl.client.authentication", "REQUIRED");
    return sslConfigs;
  }

  public Map<String, String> serverConfigs(final String sslClientAuthentication) {
    final Map<String, String> sslConfigs = serverConfigs();
    sslConfigs.put("ssl.client.authentication", sslClientAuthentication);
    return sslConfigs;
  }

  public Map<String, String> clientConfigs(final String clientCn) {
    final Map<String, String> sslConfigs = new HashMap<>();
    // A common name not given to the constructor has no keystore, so get returns null and this
    // line throws NullPointerException.
    sslConfigs.put("ssl.keystore.location", clientKeystores.get(clientCn).getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    return sslConfigs;
  }

  public Map<String, String> clientConfigs() {
    return clientConfigs("localhost");
  }

  public Map<String, String> untrustedClientConfigs() throws Exception {
    final File untrustedClient = File.createTempFile("SslTest-client-keystore", ".jks");
    final Map<String, X509Certificate> certs = new HashMap<>();
    // The certificate goes into a local map that is discarded, so the shared truststore never
    // contains it while the returned config still uses that truststore.
    createKeystoreWithCert(untrustedClient, "localhost", "client", certs, sslPassword);

    final Map<String, String> sslConfigs = new HashMap<>();
    sslConfigs.put("ssl.keystore.location", untrustedClient.getAbsolutePath());
    sslConfigs.put("ssl.keystore.password", sslPassword);
    sslConfigs.put("ssl.key.password", sslPassword);
    sslConfigs.put("ssl.truststore.location", trustStore.getAbsolutePath());
    sslConfigs.put("ssl.truststore.password", sslPassword);
    return sslConfigs;
  }
}
