package example;

import io.confluent.security.test.utils.RbacClusters;

import java.util.List;

import utils.KafkaConfigTool;

/**
 * Builds a hash-login config and a token config, prints what they hold, and signs a token.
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
  }
}
