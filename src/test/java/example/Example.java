package example;

import io.confluent.security.test.utils.RbacClusters;

import java.util.List;

import utils.KafkaConfigTool;
import utils.ScopeBuilder;

/**
 * Builds a hash-login config and a token config, prints what they hold, signs a token and builds
 * a scope.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    RbacClusters.Config hashLogin = KafkaConfigTool.justHash("kafka", "alice");
    System.out.println("Hash-login config: " + hashLogin.metadataBrokerConfigs);

    RbacClusters.Config tokens = KafkaConfigTool.hashWithTokens("kafka", List.of("alice"));
    System.out.println("Token config: " + tokens.metadataBrokerConfigs);
    System.out.println("Token public key: " + tokens.tokenPublicKeyPath);

    String keyPairPath =
        tokens.metadataBrokerConfigs.get("confluent.metadata.server.token.key.path");
    System.out.println("Token for alice: " + KafkaConfigTool.generateToken(keyPairPath, "alice"));

    System.out.println("Scope: "
        + ScopeBuilder.withKafka("kafka-1").withConnect("connect-1").build().scope().clusters());
  }
}
