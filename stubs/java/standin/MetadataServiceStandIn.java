package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.sun.net.httpserver.HttpServer;

import io.confluent.security.authorizer.utils.JsonMapper;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the metadata service's roles endpoint; the real service runs inside the cluster
 * that the test harness starts. It answers on localhost from the roles file:
 * GET /security/{version}/roles?namespace=NS gives the roles in that namespace,
 * GET /security/{version}/roles/{name} gives that role or 404, and a request without an
 * Authorization header gets 401.
 */
public class MetadataServiceStandIn {

  public static final String ROLES_FILE = "roles.json";

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    start(port);
    System.out.println("Roles endpoint at http://localhost:" + port + "/security/{version}/roles");
  }

  public static HttpServer start(int port) throws IOException {
    JsonNode roles = JsonMapper.objectMapper().readTree(
        MetadataServiceStandIn.class.getClassLoader().getResource(ROLES_FILE)).get("roles");
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/security/", exchange -> {
      // The path splits into "", "security", version, "roles" and the role's name, if any.
      String[] path = exchange.getRequestURI().getPath().split("/");
      int status = 404;
      JsonNode answer = null;
      // Only a missing Authorization header gives 401 here; any value passes, whereas the real
      // service checks the credentials it carries.
      if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
        status = 401;
      } else if (path.length == 4 && path[3].equals("roles")) {
        String query = exchange.getRequestURI().getQuery();
        String namespace = null;
        for (String param : query == null ? new String[0] : query.split("&")) {
          if (param.startsWith("namespace=")) {
            namespace = param.substring("namespace=".length());
          }
        }
        ArrayNode inNamespace = JsonMapper.objectMapper().createArrayNode();
        for (JsonNode role : roles) {
          if (role.path("namespace").asText().equals(namespace)) {
            inNamespace.add(role);
          }
        }
        status = 200;
        answer = inNamespace;
      } else if (path.length == 5 && path[3].equals("roles")) {
        for (JsonNode role : roles) {
          if (role.path("name").asText().equals(path[4])) {
            status = 200;
            answer = role;
          }
        }
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      if (answer == null) {
        exchange.sendResponseHeaders(status, -1);
      } else {
        byte[] body = JsonMapper.objectMapper().writeValueAsBytes(answer);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }
}
