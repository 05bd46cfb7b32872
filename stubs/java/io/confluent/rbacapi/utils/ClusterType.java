package io.confluent.rbacapi.utils;

/**
 * Stand-in for the metadata service API's cluster types; value() is the key in a Scope's clusters.
 */
public enum ClusterType {
  KAFKA_CLUSTER("kafka-cluster"),
  CONNECT_CLUSTER("connect-cluster"),
  SCHEMA_REGISTRY_CLUSTER("schema-registry-cluster"),
  KSQL_CLUSTER("ksql-cluster"),
  KAFKA_LISTENER("kafka-listener"),
  CMF_CLUSTER("cmf"),
  FLINK_ENVIRONMENT("flink-environment");

  private final String value;

  ClusterType(String value) {
    this.value = value;
  }

  public String value() {
    return value;
  }
}
