/*
 * Tests the config builders by reading back what they record in RbacClusters.Config. Most of all
 * it checks the users file that the FILE user store points at. users() loads that file as
 * Properties, so each "name=value" line maps a user to its stored credential. hex() recomputes
 * digests so each expected line is spelled out. It also checks that generated tokens verify
 * against the written public PEM, and that MdsTestUtil.acquirePort skips busy ports.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;

import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.digest.UnixCrypt;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.testng.annotations.Test;

public class KafkaConfigToolTest {

  private static final String USER_STORE = "confluent.metadata.server.user.store";
  private static final String USER_FILE = "confluent.metadata.server.user.store.file.path";

  /**
   * Fixed endpoint and issuer so the OAuth builders' output can be compared with known values.
   */
  private static final IdentityProviderService IDP = new IdentityProviderService() {
    public String getJwksEndpoint() {
      return "http://localhost:9999/jwks";
    }

    public String getIssuer() {
      return "test-idp";
    }
  };

  @Test
  public void justHashPointsTheFileStoreAtItsUsersFile() throws Exception {
    // The given users are stored with their own name as the password, in plain text.
    Map<String, String> configs = KafkaConfigTool.justHash("kafka", "alice").metadataBrokerConfigs;
    assertEquals(configs.get(USER_STORE), "FILE");
    Properties users = users(configs);
    assertEquals(users.getProperty("kafka"), "kafka");
    assertEquals(users.getProperty("alice"), "alice");
  }

  @Test
  public void hashLoginFileHasEachAlgorithmsLine() throws Exception {
    Properties users = users(KafkaConfigTool.justHash("kafka").metadataBrokerConfigs);
    // Hashed lines read "ALGO:lowercase-hex-digest" of a password equal to the user name. For
    // example, test-1-md5 maps to "MD5:" plus the MD5 hex of "test-1-md5".
    assertEquals(users.getProperty("test-1-md5"), "MD5:" + hex("MD5", "test-1-md5"));
    // Crypt lines use the fixed two-character salt "ss".
    assertEquals(users.getProperty("test-1-crypt"),
        "CRYPT:" + UnixCrypt.crypt("test-1-crypt", "ss"));
    for (String bits : new String[] {"256", "384", "512"}) {
      String user = "test-1-sha" + bits;
      String salted = user + "-salted";
      String algorithm = "SHA-" + bits;
      assertEquals(users.getProperty(user), "SHA" + bits + ":" + hex(algorithm, user));
      // The salted form is "SHAn:$salt$digest:metadata1:metadata2:metadata3", where salt is the
      // user name. For test-1-sha256-salted, the digest is SHA-256 of (SHA-256 hex of the name,
      // followed by the name).
      assertEquals(users.getProperty(salted), "SHA" + bits + ":$" + salted + "$"
          + hex(algorithm, hex(algorithm, salted) + salted) + ":metadata1:metadata2:metadata3");
    }
    // Despite its name, this user has an unsalted MD5 line, and kafka-salted is stored in plain
    // text.
    assertEquals(users.getProperty("test-2-md5-salted"), "MD5:" + hex("MD5", "test-2-md5-salted"));
    assertEquals(users.getProperty("kafka-salted"), "kafka-salted");
  }

  @Test
  public void hashWithTokensAndMtlsReplacesTheUserStore() throws Exception {
    SslConfigs ssl = new SslConfigs();
    // The client-auth mode passed in ends up in the metadata server's SSL configs as
    // ssl.client.authentication.
    RbacClusters.Config config =
        KafkaConfigTool.hashWithTokensAndMtls(ssl, "REQUESTED", "kafka", List.of("alice"));
    assertEquals(config.metadataBrokerConfigs.get(USER_STORE), "FILE");
    assertEquals(users(config.metadataBrokerConfigs).getProperty("alice"), "alice");
    assertEquals(config.metadataServerSslConfigs.get("ssl.client.authentication"), "REQUESTED");
  }

  @Test
  public void ldapWithOauthTakesTheIdpsEndpointAndIssuer() {
    Map<String, String> configs =
        KafkaConfigTool.ldapWithOauth(8389, "kafka", 9092, IDP).metadataBrokerConfigs;
    assertEquals(configs.get(USER_STORE), "LDAP_WITH_OAUTH");
    assertEquals(configs.get("sasl.oauthbearer.jwks.endpoint.url"), IDP.getJwksEndpoint());
    assertEquals(configs.get("confluent.metadata.server.oauthbearer.expected.issuer"), "test-idp");
    assertEquals(configs.get("listeners"),
        "EXTERNAL://localhost:9092,INTERNAL://localhost:9093");
  }

  @Test
  public void twoNodeBuildersAddAMetadataServer() throws Exception {
    // Config starts with one metadata server, so a count of 2 means each two-node builder added
    // exactly one.
    assertEquals(KafkaConfigTool.ldapWithOAuthTwoNodes(8389, "kafka", IDP).metadataServerCount, 2);
    assertEquals(
        KafkaConfigTool.justMtlsTwoNodes(new SslConfigs(), "kafka", "NONE").metadataServerCount, 2);
  }

  @Test
  public void noAuthConfiguresTheGivenBrokerUser() {
    RbacClusters.Config config = KafkaConfigTool.noAuth("kafka");
    assertEquals(config.brokerUser, "kafka");
    // ANONYMOUS is a super user alongside the given broker user.
    assertEquals(config.metadataBrokerConfigs.get("super.users"), "User:kafka;User:ANONYMOUS");
  }

  @Test
  public void generatedTokensVerifyAgainstThePublicPem() throws Exception {
    // tokenKeyPair is the PEM path used to sign. tokenPublicKey is the PEM path used to verify.
    KafkaConfigTool.TokenPemFiles pem = KafkaConfigTool.createTokenPemFiles();
    PublicKey publicKey = publicKey(Path.of(pem.tokenPublicKey));

    JwtClaims claims = new JwtConsumerBuilder().setVerificationKey(publicKey).build()
        .processToClaims(KafkaConfigTool.generateToken(pem.tokenKeyPair, "alice"));
    assertEquals(claims.getSubject(), "alice");

    // This variant also sets issuer, orgResourceId and audience. The consumer is told to expect
    // exactly "test-issuer" and "account".
    String token = KafkaConfigTool.generateTokenWithOrgResourceId(
        pem.tokenKeyPair, "bob", "test-issuer", "org-1", "account");
    claims = new JwtConsumerBuilder().setVerificationKey(publicKey)
        .setExpectedIssuer("test-issuer").setExpectedAudience("account").build()
        .processToClaims(token);
    assertEquals(claims.getSubject(), "bob");
    assertEquals(claims.getClaimValue("orgResourceId"), "org-1");
  }

  @Test
  public void acquirePortPassesOverBoundAndHandedOutPorts() throws Exception {
    // Port 0 lets the OS pick a free port, and keeping the socket open makes canBind fail for it.
    // For example, if the OS picks 50000, the first call must return a higher port. The second
    // call must also skip that result, because acquiredPorts remembers it.
    try (ServerSocket bound = new ServerSocket(0)) {
      int port = bound.getLocalPort();
      String first = MdsTestUtil.acquirePort(port);
      assertNotEquals(first, String.valueOf(port));
      assertNotEquals(MdsTestUtil.acquirePort(port), first);
    }
  }

  /**
   * Strips armour lines such as "-----BEGIN PUBLIC KEY-----" and all whitespace, leaving the
   * base64 of the X.509 key bytes.
   */
  static PublicKey publicKey(Path pem) throws Exception {
    String base64 = Files.readString(pem).replaceAll("-----[A-Z ]+-----|\\s", "");
    return KeyFactory.getInstance("RSA")
        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
  }

  private static Properties users(Map<String, String> configs) throws Exception {
    Properties users = new Properties();
    try (Reader reader = new FileReader(configs.get(USER_FILE))) {
      users.load(reader);
    }
    // Every users file these builders write holds more than twenty lines. A file holding only the
    // given users fails here.
    assertTrue(users.size() > 20);
    return users;
  }

  private static String hex(String algorithm, String value) throws Exception {
    // HexFormat.of() gives lowercase hex, so the stored hashes must be lowercase too.
    return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(value.getBytes()));
  }
}
