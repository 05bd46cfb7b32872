/*
 * Runs each config builder and the token signer and prints what they produce. It then starts the
 * server from MetadataServiceStandIn and reads its roles endpoint twice: once through
 * RolesTestUtils and once through a Retrofit client whose calls PerfTestUtils times. The token
 * signed for alice is sent as the bearer credential on every request. So the key-pair path has to
 * be read from the token config before any endpoint call.
 */
package example;

import com.sun.net.httpserver.HttpServer;

import io.confluent.rbacperf.utils.PerfTestUtils;
import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.test.utils.RbacClusters;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import standin.MetadataServiceStandIn;
import utils.KafkaConfigTool;
import utils.MdsTestUtil;
import utils.RolesTestUtils;
import utils.ScopeBuilder;

/**
 * Builds a hash-login config and a token config, prints what they hold, signs a token and builds
 * a scope; then reads roles from the metadata-service stand-in and times role look-ups.
 */
public class Example {

  /**
   * A single-role GET. The path has no leading slash, so Retrofit resolves it against the base URL
   * built below, which must end in "/".
   */
  interface RolesApi {
    @GET("security/v1/roles/{name}")
    Call<ResponseBody> role(@Path("name") String name, @Header("Authorization") String auth);
  }

  public static void main(String[] args) throws Exception {
    RbacClusters.Config hashLogin = KafkaConfigTool.justHash("kafka", "alice");
    System.out.println("Hash-login config: " + hashLogin.metadataBrokerConfigs);

    RbacClusters.Config tokens = KafkaConfigTool.hashWithTokens("kafka", List.of("alice"));
    System.out.println("Token config: " + tokens.metadataBrokerConfigs);
    System.out.println("Token public key: " + tokens.tokenPublicKeyPath);

    // The token config records its key-pair PEM path under this key. generateToken reads the pair
    // from that path to sign.
    String keyPairPath =
        tokens.metadataBrokerConfigs.get("confluent.metadata.server.token.key.path");
    String token = KafkaConfigTool.generateToken(keyPairPath, "alice");
    System.out.println("Token for alice: " + token);

    System.out.println("Scope: "
        + ScopeBuilder.withKafka("kafka-1").withConnect("connect-1").build().scope().clusters());

    // acquirePort returns a String. Port 8090 is tried first and a higher free one is used if it
    // is taken. The port actually bound is read back from the server on the next line.
    HttpServer mds = MetadataServiceStandIn.start(Integer.parseInt(MdsTestUtil.acquirePort(8090)));
    int port = mds.getAddress().getPort();
    String auth = "Bearer " + token;
    System.out.println("Public roles: "
        + RolesTestUtils.rolesJsonFromRolesEndpoint("v1", port, auth, "public", 200));
    System.out.println("DeveloperRead: " + JsonMapper.objectMapper().writeValueAsString(
        RolesTestUtils.roleFromRolesEndpoint("DeveloperRead", "v1", port, auth, 200)));

    RolesApi api = new Retrofit.Builder().baseUrl("http://localhost:" + port + "/").build()
        .create(RolesApi.class);
    PerfTestUtils.printProfileHeader();
    // profileApi passes each list element to the lambda as an untyped value, hence the cast. The
    // first false makes it issue real calls rather than only printing the list's length.
    PerfTestUtils.profileApi(name -> api.role((String) name, auth).execute(),
        List.of("SystemAdmin", "DeveloperRead", "ResourceOwner"), "role look-ups", false, false);
    mds.stop(0);
  }
}
