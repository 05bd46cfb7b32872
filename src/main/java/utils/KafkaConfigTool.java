/*
 * Builds RbacClusters.Config objects for test clusters whose metadata server uses one
 * authentication setup: none, mutual TLS, OAuth, LDAP, a hashed user file, bearer tokens, or a mix
 * of these. Most builders collect key/value pairs in a map, create a Config that names the broker
 * user, push every pair through applyProperties, turn the security event logger off, and then add
 * token login or an extra metadata server. Mixed setups call a simpler builder and then issue more
 * overrides on the Config it returns, so the order of calls matters. Helpers write temporary user
 * and PEM key files that are deleted when the JVM exits, and sign tokens from a key pair file.
 */
package utils;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE;
import static java.nio.file.attribute.PosixFilePermission.OWNER_READ;
import static java.nio.file.attribute.PosixFilePermission.OWNER_WRITE;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.LogManager;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.lang.JoseException;
import org.slf4j.bridge.SLF4JBridgeHandler;

import utils.hashing.CryptFunction;
import utils.hashing.HashingFunctionInterface;
import utils.hashing.Md5Function;
import utils.hashing.PlainTextFunction;
import utils.hashing.Sha256Function;
import utils.hashing.Sha384Function;
import utils.hashing.Sha512Function;

public class KafkaConfigTool {

  static {
    // Disable java util logging because we override with slf4j.
    LogManager.getLogManager().reset();
    // Runs once, when the class loads and before any builder is used. The reset above removes the
    // default java.util.logging handlers. The bridge then sends every JUL record to SLF4J, so
    // records are not printed twice.
    SLF4JBridgeHandler.install();
  }

  /**
   * Uses "mds" as the broker user.
   */
  public static RbacClusters.Config noAuth() {
    return noAuth("mds");
  }

  /**
   * Sets the metadata server's authentication method to NONE. The broker user and ANONYMOUS are
   * both super users, so connections without credentials also have full rights.
   */
  public static RbacClusters.Config noAuth(String brokerUser) {
    Map<String, String> props = new HashMap<>();
    // super.users is a semicolon-separated list. For example, a broker user of "mds" gives
    // "User:mds;User:ANONYMOUS".
    props.put("super.users", "User:" + brokerUser + ";User:ANONYMOUS");
    // The port string comes from MdsTestUtil.acquirePort with 8090 as the requested port. The same
    // value feeds both the listener and the advertised listener, so clients are told the port the
    // server actually binds.
    String portToUse = MdsTestUtil.acquirePort(8090);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    // Sets an audit topic replica count of one, even though turnOffAuditLogs below disables the
    // logger that uses it.
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    props.put("confluent.metadata.server.authentication.method", "NONE");
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());
    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Sets up bearer-token authentication with no user store, taking the principal from the client
   * certificate. The key pair path goes into the server properties, while the public key path goes
   * to withTokenLogin. Unlike the other builders, it sets no metadata listener keys. Instead, it
   * enables HTTPS using the server SSL settings built from clientAuthConfig.
   */
  public static RbacClusters.Config justMtls(
      SslConfigs sslConfigs, String brokerUser, String clientAuthConfig) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:ANONYMOUS;User:" + brokerUser);
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.authorizer.access.rule.providers", "CONFLUENT");
    props.put("confluent.metadata.server.user.store", "NONE");
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    // Prints both PEM paths and the sample client SSL settings so a person running the test can
    // find them.
    System.out.println("Public keys are at: " + pemFiles.tokenPublicKey);
    System.out.println("Private key are at: " + pemFiles.tokenKeyPair);
    // Example: for the DN "CN=client-1.example,OU=test", the regex captures "client-1.example",
    // and $1 makes that the principal. DEFAULT covers DNs the first rule does not match. Because
    // the capture class allows only letters, digits, dots and hyphens, it stops at the first
    // comma.
    props.put("confluent.metadata.server.auth.ssl.principal.mapping.rules",
        "RULE:.*CN=([a-zA-Z0-9.-]*).*$/$1/,DEFAULT");
    System.out.println("Sample client SSL configs: " + sslConfigs.clientConfigs());
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());
    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.enableHttpsForMetadataServer(sslConfigs.serverConfigs(clientAuthConfig));
    config.withManagedCluster(false);
    return config;
  }
  
  /**
   * Returns the justMtls setup with one more metadata server added. Call addMetadataServer only
   * after the shared settings are in place.
   */
  public static RbacClusters.Config justMtlsTwoNodes(
      SslConfigs sslConfigs, String brokerUser, String clientAuthConfig) {
    RbacClusters.Config config = justMtls(sslConfigs, brokerUser, clientAuthConfig);
    config.addMetadataServer();
    return config;
  }
  /**
   * OAuth setup: bearer authentication on the metadata server with user store OAUTH, plus the
   * SASL/OAUTHBEARER and JWKS settings taken from idp.
   */
  public static RbacClusters.Config justOAuth(
      String brokerUser,
      int kafkaListenerPortBase,
      IdentityProviderService idp) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:ANONYMOUS;User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(8090);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    // A kafkaListenerPortBase of -1 leaves the listeners key unset. Any other value gives two
    // listeners on consecutive ports. For example, 9092 gives EXTERNAL on 9092 and INTERNAL on
    // 9093.
    if (kafkaListenerPortBase != -1) {
      props.put("listeners", String.format("EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
          kafkaListenerPortBase, kafkaListenerPortBase + 1));
    }

    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.authorizer.access.rule.providers", "CONFLUENT");
    props.put("confluent.metadata.server.user.store", "OAUTH");
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    System.out.println("Public keys are at: " + pemFiles.tokenPublicKey);
    System.out.println("Private key are at: " + pemFiles.tokenKeyPair);

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());
    // The OAuth keys are issued before applyProperties. No key appears both here and in props, so
    // this order does not decide between competing values.
    overrideConfigsForOauth(idp, config);

    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Uses no extra LDAP users.
   */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser) {
    return justLDAPv1(ldapPort, brokerUser, Collections.emptyList());
  }

  /**
   * Uses a caller-chosen metadata server port and no extra users.
   */
  public static RbacClusters.Config justLDAPv1(int ldapPort, int mdsPort,
      String brokerUser) {
    return justLDAP(ldapPort, mdsPort, brokerUser, Collections.emptyList());
  }

  /**
   * Uses the default metadata server port, 8090.
   */
  public static RbacClusters.Config justLDAPv1(int ldapPort, String brokerUser,
      List<String> userNames) {
    return justLDAP(ldapPort, 8090, brokerUser, userNames);
  }

  public static RbacClusters.Config justLDAPv1(int ldapPort, int mdsPort, String brokerUser,
      List<String> userNames) {
    return justLDAP(ldapPort, mdsPort, brokerUser, userNames);
  }

  /**
   * Sets up BASIC authentication checked against an LDAP server at localhost:ldapPort under
   * dc=example,dc=com, binding as uid=admin,ou=system. This is the only builder that passes
   * userNames to Config.users; the others pass an empty list.
   */
  private static RbacClusters.Config justLDAP(int ldapPort, int mdsPort, String brokerUser,
      List<String> userNames) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BASIC");
    props.put("ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    // Takes the group member's name from its DN. For example,
    // "uid=alice,ou=users,dc=example,dc=com" yields "alice".
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, userNames);
    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Uses port 8090 and only the broker user plus the built-in test users.
   */
  public static RbacClusters.Config justHash(String brokerUser) {
    return justHash(8090, brokerUser, Collections.emptyList());
  }

  /**
   * Arrays.asList gives a fixed-size list. The justHash overload at 199 copies it before adding to
   * it.
   */
  public static RbacClusters.Config justHash(String brokerUser, String... otherUsers) {
    return justHash(8090, brokerUser, Arrays.asList(otherUsers));
  }

  public static RbacClusters.Config justHash(String brokerUser, List<String> otherUsers) {
    return justHash(8090, brokerUser, otherUsers);
  }

  /**
   * Sets up BASIC authentication checked against a user file with store type FILE. The file holds
   * a plain-text entry for each user in otherUsers plus the broker user, and also the built-in
   * test users from createUsers.
   */
  public static RbacClusters.Config justHash(int mdsPort, String brokerUser, List<String> otherUsers) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BASIC");
    props.put("confluent.metadata.server.user.store", "FILE");
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    // Copies the list first because otherUsers may be fixed-size or immutable, such as
    // Arrays.asList or Collections.emptyList. Calling add on those would throw.
    List<String> users = new ArrayList<>(otherUsers);
    // If brokerUser is also in otherUsers, createUsers keeps a single map entry for it, so the
    // file has no duplicate line.
    users.add(brokerUser);

    File hashPropsFile = createHashLoginPropFile(createUsers(users));
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());
    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());
    applyProperties(props, config);
    turnOffAuditLogs(config);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Uses 8389 as the LDAP port and keeps the default listeners.
   */
  public static RbacClusters.Config ldapWithTokens(String brokerUser) {
    return ldapWithTokens(8389, brokerUser);
  }

  /**
   * Unlike ldapWithTokens, this sets no metadata listener keys, acquires no port and leaves the
   * event logger and managed-cluster settings alone. It also adds a license value and a second
   * metadata server after token login is configured.
   */
  public static RbacClusters.Config ldapWithTokensTwoNodes(int ldapPort, String brokerUser) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    props.put("confluent.license", "test");
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.addMetadataServer();
    return config;
  }

        
  /**
   * A value of -1 leaves the listeners key unset.
   */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String brokerUser) {
    return ldapWithTokens(ldapPort, brokerUser, -1);
  }

  /**
   * Sets up bearer-token authentication on the metadata server, with the same LDAP connection and
   * group settings as justLDAP and a new token key pair.
   */
  public static RbacClusters.Config ldapWithTokens(int ldapPort, String brokerUser, int kafkaListenerPortBase) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(8090);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("ldap.java.naming.provider.url",
        "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");
    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");

    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    if (kafkaListenerPortBase != -1) {
      props.put("listeners", String.format("EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
          kafkaListenerPortBase, kafkaListenerPortBase + 1));
    }

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Layers the OAuth keys on the LDAP token setup. It then sets the user store to LDAP_WITH_OAUTH,
   * a key that ldapWithTokens does not set.
   */
  public static RbacClusters.Config ldapWithOauth(int ldapPort, String brokerUser,
      int kafkaListenerPortBase, IdentityProviderService idpService) {

    RbacClusters.Config config = ldapWithTokens(ldapPort, brokerUser, kafkaListenerPortBase);
    overrideConfigsForOauth(idpService, config);
    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store",
        "LDAP_WITH_OAUTH");

    return config;
  }

  /**
   * Two-node version of ldapWithOauth, built on ldapWithTokensTwoNodes.
   */
  public static RbacClusters.Config ldapWithOAuthTwoNodes(int ldapPort, String brokerUser,
      IdentityProviderService idpService) {

    RbacClusters.Config config = ldapWithTokensTwoNodes(ldapPort, brokerUser);
    overrideConfigsForOauth(idpService, config);
    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store",
        "LDAP_WITH_OAUTH");

    return config;
  }
  
  /**
   * Issues two groups of overrides. The first enables SASL/OAUTHBEARER on the external listener
   * and validates tokens against the IdP's JWKS endpoint and issuer, with audience "account" and a
   * groups claim. The second sets the metadata server's own bearer validation, which accepts a
   * comma-separated list of three audiences and reads the subject from "sub" and groups from
   * "groups".
   */
  private static void overrideConfigsForOauth(IdentityProviderService idpService,
      RbacClusters.Config config) {
    // JAAS syntax ends each login module entry with a semicolon.
    String jaasConfig = "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required;";
    config.overrideMetadataBrokerConfig("listener.name.external.sasl.enabled.mechanisms", "OAUTHBEARER");
    config.overrideMetadataBrokerConfig("listener.name.external.oauthbearer.sasl.jaas.config", jaasConfig);
    config.overrideMetadataBrokerConfig("listener.name.external.oauthbearer.sasl.server.callback.handler.class", "org.apache.kafka.common.security.oauthbearer.OAuthBearerValidatorCallbackHandler");
    config.overrideMetadataBrokerConfig("sasl.oauthbearer.jwks.endpoint.url", idpService.getJwksEndpoint());
    config.overrideMetadataBrokerConfig("listener.name.external.principal.builder.class", "io.confluent.kafka.security.authenticator.OAuthKafkaPrincipalBuilder");
    config.overrideMetadataBrokerConfig("oauth.groups.claim.name", "groups");
    config.overrideMetadataBrokerConfig("sasl.oauthbearer.expected.audience", "account");
    config.overrideMetadataBrokerConfig("sasl.oauthbearer.expected.issuer", idpService.getIssuer());
    
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.jwks.endpoint.url", idpService.getJwksEndpoint());
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.expected.issuer", idpService.getIssuer());
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.expected.audience", "api://default,account,Confluent");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.sub.claim.name", "sub");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.groups.claim.name", "groups");
  }

  /**
   * justMtls has already set the user store to NONE. The two overrides below are issued after it,
   * switching to FILE. Unlike justHash, the broker user is not added to the file unless it is in
   * users.
   */
  public static RbacClusters.Config hashWithTokensAndMtls(
      SslConfigs sslConfigs, String clientAuthConfig, String brokerUser,
      List<String> users) {
    RbacClusters.Config config = justMtls(sslConfigs, brokerUser, clientAuthConfig);
    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store", "FILE");
    File hashPropsFile = createHashLoginPropFile(createUsers(users));
    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store.file.path",
        hashPropsFile.getPath());

    return config;
  }

  /**
   * Uses 8090 as the metadata server port.
   */
  public static RbacClusters.Config hashWithTokens(
      String brokerUser, List<String> users) {
    return hashWithTokens(brokerUser, users, 8090);
  }

  /**
   * Sets up bearer tokens on the metadata server with a FILE user store built from users plus the
   * built-in test users. The broker user gets no file entry unless it appears in users.
   */
  public static RbacClusters.Config hashWithTokens(
      String brokerUser, List<String> users, int mdsPort) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");
    File hashPropsFile = createHashLoginPropFile(createUsers(users));
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Uses 8090 as the metadata server port.
   */
  public static RbacClusters.Config hashWithOauth(String brokerUser,
      List<String> users, IdentityProviderService idpService) {
    return hashWithOauth(brokerUser, users, 8090, idpService);
  }

  /**
   * Adds the OAuth keys to the hashWithTokens setup. The user store stays FILE.
   */
  public static RbacClusters.Config hashWithOauth(String brokerUser,
      List<String> users, int mdsPort, IdentityProviderService idpService) {
    RbacClusters.Config config = hashWithTokens(brokerUser, users, mdsPort);
    overrideConfigsForOauth(idpService, config);

    return config;
  }

  /**
   * Sets up file-backed bearer tokens with SSO mode set to oidc.
   */
  public static RbacClusters.Config hashWithTokensAndOidc(
      String brokerUser, List<String> users, Map<String, String> idpConfigs) {
    Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    String portToUse = MdsTestUtil.acquirePort(8090);
    props.put("confluent.metadata.server.listeners",
        MdsTestUtil.DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.advertised.listeners",
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");
    File hashPropsFile = createHashLoginPropFile(createUsers(users));
    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());
    TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.metadata.server.sso.mode", "oidc");
    // putAll runs last, so any key in idpConfigs replaces the same key set above. For example,
    // passing a user.store value would win over FILE.
    props.putAll(idpConfigs);

    RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, Collections.emptyList());

    applyProperties(props, config);
    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.withManagedCluster(false);
    return config;
  }

  /**
   * Map keys are unique, so the unspecified HashMap iteration order never puts two values for the
   * same key in competition.
   */
  private static void applyProperties(Map<String, String> props, RbacClusters.Config config) {
    for (Map.Entry<String, String> entry : props.entrySet()) {
      config.overrideMetadataBrokerConfig(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Writes one "name: value" line per map entry, where the value comes from that entry's function
   * applied to the name with no salt. It then writes a "<name>-salted" line for each entry, hashed
   * with that salted name as both input and salt. A map from createUsers with three listed users
   * and the ten built-in users therefore gives 26 lines. The lines are written in HashMap order.
   */
  public static File createHashLoginPropFile(Map<String, HashingFunctionInterface> usersToAlg) {
    try {
      // Restrict the directory and file to owner-only POSIX permissions
      Set<PosixFilePermission> dirPerms = EnumSet.of(OWNER_READ, OWNER_WRITE, OWNER_EXECUTE);
      Path secureDir =
          Files.createTempDirectory("intTest-hashLoginService-",
              PosixFilePermissions.asFileAttribute(dirPerms));
      // Temp files are removed when the JVM exits
      secureDir.toFile().deleteOnExit();

      Set<PosixFilePermission> filePerms = EnumSet.of(OWNER_READ, OWNER_WRITE);
      Path propFilePath =
          Files.createTempFile(secureDir, "users-", ".properties",
              PosixFilePermissions.asFileAttribute(filePerms));
      File propFile = propFilePath.toFile();
      // deleteOnExit deletes in reverse order of registration. Registering the file after the
      // directory means the file is removed first, so the directory is empty when its own deletion
      // runs.
      propFile.deleteOnExit();

      // createTempFile has already created the file empty with owner-only permissions. Opening an
      // existing file leaves those permissions unchanged, and TRUNCATE_EXISTING guarantees the
      // write starts from an empty file.
      OutputStream os = Files.newOutputStream(propFilePath,
          CREATE, TRUNCATE_EXISTING);
      // PrintStream records write errors instead of throwing them. The catch below therefore sees
      // only failures from creating the directory, the file or the stream.
      PrintStream printStream = new PrintStream(os);
      for (Map.Entry<String, HashingFunctionInterface>  entry : usersToAlg.entrySet()) {
        printStream.println(entry.getKey() + ": " + entry.getValue().apply(entry.getKey(), Optional.empty()));
      }
      for (Map.Entry<String, HashingFunctionInterface> entry : usersToAlg.entrySet()) {
        String user = entry.getKey() + "-salted";
        printStream.println(user + ": " + entry.getValue().apply(user, Optional.of(user)));
      }
      System.out.println("HashLoginService properties file: " + propFile.getPath());
      // Closing flushes the buffered lines before the path is returned to a builder that puts it
      // in the config.
      printStream.close();
      return propFile;
    } catch (IOException e) {
      // Wraps the checked exception so the builders need no throws clause.
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Each listed user maps to plain text. Then two fixed users per algorithm are added for MD5,
   * SHA-256, SHA-384, SHA-512 and crypt. These puts come last, so a listed user with one of those
   * fixed names ends up with the fixed algorithm.
   */
  private static Map<String, HashingFunctionInterface> createUsers(List<String> users) {
    Map<String, HashingFunctionInterface> usersToAlg = new HashMap<>();
    for (String user : users) {
      usersToAlg.put(user, PlainTextFunction.getInstance());
    }
    usersToAlg.put("test-1-md5", Md5Function.getInstance());
    usersToAlg.put("test-2-md5", Md5Function.getInstance());
    usersToAlg.put("test-1-sha256", Sha256Function.getInstance());
    usersToAlg.put("test-2-sha256", Sha256Function.getInstance());
    usersToAlg.put("test-1-sha384", Sha384Function.getInstance());
    usersToAlg.put("test-2-sha384", Sha384Function.getInstance());
    usersToAlg.put("test-1-sha512", Sha512Function.getInstance());
    usersToAlg.put("test-2-sha512", Sha512Function.getInstance());
    usersToAlg.put("test-1-crypt", CryptFunction.getInstance());
    usersToAlg.put("test-2-crypt", CryptFunction.getInstance());
    return usersToAlg;
  }

  /**
   * Disables the security event logger and telemetry events. None of the builders here call it.
   */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
    config.overrideMetadataBrokerConfig("confluent.telemetry.events.enable", "false");
  }

  /**
   * Holds the paths of the two PEM files. The constructor takes the key pair path first and the
   * public key path second.
   */
  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;

    public TokenPemFiles(String tokenKeyPair, String tokenPublicKey) {
      this.tokenPublicKey = tokenPublicKey;
      this.tokenKeyPair = tokenKeyPair;
    }
  }

  /**
   * Creates two temp files in the default temp directory and has JwtTestHelper.writeKeys fill
   * them, key pair path first. Any IOException becomes a ConfigException.
   */
  public static TokenPemFiles createTokenPemFiles() {
    try {
      File publicPem = File.createTempFile("integTest-token-public", ".pem");
      publicPem.deleteOnExit();
      File keyPairPem = File.createTempFile("integTest-token-keypair", ".pem");
      keyPairPem.deleteOnExit();
      JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());
      return new TokenPemFiles(keyPairPem.getPath(), publicPem.getPath());
    } catch (IOException e) {
      throw new ConfigException("Failed to generate required pem file", e);
    }
  }

  /**
   * Signs a token with the private key in keyPairPath for the principal "User:<principal>",
   * passing an empty string array as the last argument.
   */
  public static String generateToken(String keyPairPath, String principal) throws JoseException {
    JwtProvider provider = new JwtProvider();
    provider.configure(Collections.singletonMap("token.key.path", keyPairPath));
    return provider.newJwsToken(
        new KafkaPrincipal("User", principal),
        new String[]{});
  }

  /**
   * Same as the overload above, but also configures token.issuer. The double-brace initializer
   * builds an anonymous HashMap subclass that holds both entries.
   */
  public static String generateToken(String keyPairPath, String principal, String issuer) throws JoseException {
    JwtProvider provider = new JwtProvider();
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};
    provider.configure(props);
    return provider.newJwsToken(
        new KafkaPrincipal("User", principal),
        new String[]{});
  }

  /**
   * Passes orgResourceId as the first argument of newJwsToken. Audience is varargs, so it may be
   * empty.
   */
  public static String generateTokenWithOrgResourceId(String keyPairPath, String principal,
      String issuer, String orgResourceId, String... audience) throws JoseException {
    JwtProvider provider = new JwtProvider();
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};
    provider.configure(props);
    return provider.newJwsToken(orgResourceId,
        new KafkaPrincipal("User", principal),
        audience);
  }

  /**
   * Most builders call this after applyProperties. No props map sets this key, so the builder
   * never issues a competing value for it.
   */
  public static void turnOffAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
  }
  

  /**
   * Enables the event logger with a 1000 ms delivery timeout and a 500 ms request timeout. Most
   * builders have already called turnOffAuditLogs, so this must come after the builder to be the
   * later setting for the enable key.
   */
  public static void turnOnAuditLogs(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.delivery.timeout.ms", "1000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.request.timeout.ms", "500");
  }
}
