package io.confluent.security.test.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the test harness that starts a broker cluster and its metadata service. The harness
 * is not rebuilt; only its Config is, and it records what the config builders set.
 */
public class RbacClusters {

  public static class Config {
    public final Map<String, String> metadataBrokerConfigs = new HashMap<>();
    public String brokerUser;
    public List<String> userNames;
    public String tokenPublicKeyPath;
    public Map<String, String> metadataServerSslConfigs;
    public boolean managedCluster;
    public int metadataServerCount = 1;

    public Config users(String brokerUser, List<String> userNames) {
      this.brokerUser = brokerUser;
      this.userNames = userNames;
      return this;
    }

    /**
     * A later value for a name replaces the earlier one.
     */
    public void overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerConfigs.put(name, value);
    }

    public void withTokenLogin(String publicKeyPath) {
      this.tokenPublicKeyPath = publicKeyPath;
    }

    public void enableHttpsForMetadataServer(Map<String, String> sslConfigs) {
      this.metadataServerSslConfigs = sslConfigs;
    }

    public void withManagedCluster(boolean managedCluster) {
      this.managedCluster = managedCluster;
    }

    /**
     * One more metadata server on the same config.
     */
    public void addMetadataServer() {
      metadataServerCount++;
    }
  }
}
