package io.confluent.security.authorizer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the authorizer's scope: a map of cluster type to cluster id.
 */
public class Scope {

  private final Map<String, String> clusters;

  private Scope(Map<String, String> clusters) {
    this.clusters = clusters;
  }

  public Map<String, String> clusters() {
    return clusters;
  }

  public static class Builder {
    private final Map<String, String> clusters = new HashMap<>();

    public Builder withKafkaCluster(String kafkaClusterId) {
      return withCluster("kafka-cluster", kafkaClusterId);
    }

    public Builder withCluster(String clusterType, String clusterId) {
      clusters.put(clusterType, clusterId);
      return this;
    }

    public Scope build() {
      return new Scope(new HashMap<>(clusters));
    }
  }
}
