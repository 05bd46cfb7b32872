/*
 * Assembles an MdsScope from one root cluster, Kafka or CMF, plus at most one sub-cluster. The
 * static factories decide which field the identifier goes into; the with methods record
 * sub-clusters in a map keyed by cluster type; build chooses the root from whichever id is
 * non-null and adds the one sub-cluster if present. The static helpers read cluster ids back out
 * of a finished MdsScope.
 */
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.utils.ClusterType;
import io.confluent.security.authorizer.Scope;

import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

public class ScopeBuilder {

  private String kafkaClusterId; // kafka cluster id
  private String cmfId; // CMF id

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    return new ScopeBuilder(kafkaClusterId, false, ClusterType.KAFKA_CLUSTER);
  }

  public static ScopeBuilder withCmfWithoutKafka(String cmfClusterId) {
    return new ScopeBuilder(cmfClusterId, false, ClusterType.CMF_CLUSTER);
  }

  public static ScopeBuilder withNiceName(String niceName) {
    return new ScopeBuilder(niceName, true, ClusterType.KAFKA_CLUSTER);
  }

  public static ScopeBuilder withNiceCmfName(String niceName) {
    return new ScopeBuilder(niceName, true, ClusterType.CMF_CLUSTER);
  }

  /**
   * Keyed by the ClusterType value, so calling the same with method twice replaces the id, while
   * calling two different ones leaves two entries, which build rejects.
   */
  final Map<String, String> subClusters = new HashMap<>();

  private String niceName; // external name for Kafka cluster or CMF

  public ScopeBuilder() {
  }

  // Private constructor with niceName
  private ScopeBuilder(
      String identifier,
      boolean isNiceName,
      ClusterType clusterType) {
    // Each branch sets only its own cluster type's fields; the other type's id stays null, which
    // is what build uses to choose the root.
    switch (clusterType) {
      case CMF_CLUSTER:
        if (isNiceName) {
          niceName = identifier;
          cmfId = "";
        } else {
          niceName = "";
          cmfId = identifier;
        }
        break;
      case KAFKA_CLUSTER:
        if (isNiceName) {
          niceName = identifier;
          kafkaClusterId = "";
        } else {
          niceName = "";
          kafkaClusterId = identifier;
        }
        break;
      default:
        throw new IllegalArgumentException("Invalid cluster type");
    }
  }

  // Add a CMF Cluster i.e. subcluster
  public ScopeBuilder withCmf(String cmfId) {
    subClusters.put(ClusterType.CMF_CLUSTER.value(), cmfId);
    return this;
  }

  // Add a Flink environment i.e. subcluster
  public ScopeBuilder withFlinkEnv(String flinkEnvironmentId) {
    subClusters.put(ClusterType.FLINK_ENVIRONMENT.value(), flinkEnvironmentId);
    return this;
  }

  // Add a Connect cluster i.e. subcluster
  public ScopeBuilder withConnect(String connectClusterId) {
    subClusters.put(ClusterType.CONNECT_CLUSTER.value(), connectClusterId);
    return this;
  }

  // Add a SR cluster i.e. subcluster
  public ScopeBuilder withSR(String schemaRegistryClusterId) {
    subClusters.put(ClusterType.SCHEMA_REGISTRY_CLUSTER.value(), schemaRegistryClusterId);
    return this;
  }

  // Add a KSQL cluster i.e. subcluster
  public ScopeBuilder withKSQL(String ksqlClusterId) {
    subClusters.put(ClusterType.KSQL_CLUSTER.value(), ksqlClusterId);
    return this;
  }

  // Add a listener i.e. subcluster
  public ScopeBuilder withListener(String listenerName) {
    subClusters.put(ClusterType.KAFKA_LISTENER.value(), listenerName);
    return this;
  }

  // Build the MdsScope
  public MdsScope build() {
    Scope.Builder builder;
    // Kafka is checked first: withKafka("k1").withCmf("c1") gives a Kafka root with a cmf
    // sub-cluster, while withCmfWithoutKafka("c1") gives a root under the "cmf" key.
    if (kafkaClusterId != null) {
      builder = new Scope.Builder().withKafkaCluster(kafkaClusterId);
    } else if (cmfId != null) {
      builder = new Scope.Builder().withCluster("cmf", cmfId);
    } else {
      throw new RuntimeException("No cluster id or cmf id provided");
    }

    if (subClusters.size() == 0) {
      Scope scope = builder.build();
      return new MdsScope(scope);
    }

    // Uses a JUnit assertion, so withSR(...).withConnect(...) on one builder ends in an
    // AssertionError rather than a scope.
    Assert.assertTrue("Should only be one subcluster defined", subClusters.size() <= 1);
    // The map has exactly one entry here, so the first entry is the sub-cluster.
    Map.Entry<String, String> entry = subClusters.entrySet().iterator().next();
    builder.withCluster(entry.getKey(), entry.getValue());
    Scope scope = builder.build();
    return new MdsScope(scope);
  }

  // Static helper methods
  public static boolean hasSubCluster(MdsScope mdsScope) {
    // A root alone gives one cluster entry, so this is true only when a second entry, such as a
    // sub-cluster added by build, exists.
    return mdsScope.scope().clusters().size() > 1;
  }

  public static String getKafkaClusterId(MdsScope mdsScope) {
    // Map lookup by literal key; returns null when the scope has no Kafka cluster, for example a
    // CMF-rooted scope.
    return mdsScope.scope().clusters().get("kafka-cluster");
  }

  public static String getConnectClusterId(MdsScope mdsScope) {
    return mdsScope.scope().clusters().get("connect-cluster");
  }
}
