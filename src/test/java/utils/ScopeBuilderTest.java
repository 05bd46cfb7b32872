/*
 * Tests ScopeBuilder: a Kafka scope with one sub-cluster, a CMF scope with no Kafka cluster, and
 * the cases build refuses.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import io.confluent.rbacapi.entities.MdsScope;

import java.util.Map;

import org.testng.annotations.Test;

public class ScopeBuilderTest {

  @Test
  public void kafkaScopeWithOneSubcluster() {
    MdsScope scope = ScopeBuilder.withKafka("kafka-1").withConnect("connect-1").build();
    assertEquals(ScopeBuilder.getKafkaClusterId(scope), "kafka-1");
    assertEquals(ScopeBuilder.getConnectClusterId(scope), "connect-1");
    assertTrue(ScopeBuilder.hasSubCluster(scope));
  }

  @Test
  public void cmfScopeWithoutKafka() {
    MdsScope scope = ScopeBuilder.withCmfWithoutKafka("cmf-1").build();
    // Map equality means "cmf" is the only cluster key, with no Kafka entry.
    assertEquals(scope.scope().clusters(), Map.of("cmf", "cmf-1"));
    assertFalse(ScopeBuilder.hasSubCluster(scope));
  }

  @Test
  public void buildRefusesTwoSubclustersOrNoCluster() {
    // Two sub-clusters fail with AssertionError. A builder with no cluster at all throws a
    // RuntimeException.
    assertThrows(AssertionError.class,
        () -> ScopeBuilder.withKafka("kafka-1").withConnect("connect-1").withSR("sr-1").build());
    assertThrows(RuntimeException.class, () -> new ScopeBuilder().build());
  }
}
