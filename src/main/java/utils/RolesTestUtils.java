/*
 * Builds role fixtures in memory and fetches roles from a running security service so tests can
 * compare the two. The role constants are assembled from the small factory methods below them, and
 * each factory differs only in the scope, the boolean and the resource operations it hands to
 * AccessPolicy. rolesJsonNode loads a roles JSON resource from the classpath and moves each role's
 * single "policy" into a "policies" array; roleJsonNode then picks one role out of that tree by
 * name. The three endpoint methods each send one GET to the roles API on localhost, assert the
 * status and parse the body only when it is 200.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableSet;

import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.roledefinitions.AccessPolicy;
import io.confluent.security.roledefinitions.RbacRoles;
import io.confluent.security.roledefinitions.Role;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.Assert;

public class RolesTestUtils {

  /**
   * Cluster-level policy whose single entry grants the "All" operation on the "All" resource type.
   */
  public static final Role SYSTEM_ADMIN_ROLE = RolesTestUtils
      .role("SystemAdmin",
          RolesTestUtils
              .clusterPolicy(Arrays.asList(new AccessPolicy.ResourceOperations("All",
                  ImmutableSet.of("All")))));

  public static final Role SECURITY_ADMIN_ROLE =
      RolesTestUtils
          .role("SecurityAdmin",
              RolesTestUtils
                  .clusterPolicy(Arrays.asList(new AccessPolicy.ResourceOperations("All",
                      ImmutableSet.of("DescribeAccess")))));

  /**
   * Topic and Group are listed with empty operation sets, so the role names resource types but
   * grants no operations on them.
   */
  public static final Role CLUSTER_ADMIN_ROLE =
      RolesTestUtils.role("ClusterAdmin",
          RolesTestUtils.clusterPolicy(Arrays.asList(
              RolesTestUtils.resourceOperation("Topic", Collections.emptySet()),
              RolesTestUtils.resourceOperation("Group", Collections.emptySet()))));

  /**
   * Shared by three roles below; static initializers run in textual order, so this list must stay
   * above RESOURCE_OWNER_ROLE, ORG_RESOURCE_OWNER_ROLE and ENV_RESOURCE_OWNER_ROLE or they would
   * be built with a null list.
   */
  static final List<AccessPolicy.ResourceOperations> resourceOwnerOps = Arrays.asList(
      RolesTestUtils.resourceOperation("Cluster", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      RolesTestUtils.resourceOperation("Topic", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      RolesTestUtils.resourceOperation("Group", ImmutableSet.of("DescribeAccess", "AlterAccess")),
      RolesTestUtils.resourceOperation("TransactionalId", ImmutableSet.of("DescribeAccess",
          "AlterAccess")),
      RolesTestUtils.resourceOperation("Connector", ImmutableSet.of("DescribeAccess",
              "AlterAccess")));

  public static final Role RESOURCE_OWNER_ROLE =
      RolesTestUtils
          .role("ResourceOwner", RolesTestUtils.resourcePolicy(resourceOwnerOps));

  public static final Role DEVELOPER_READ_ROLE =
      RolesTestUtils.role("DeveloperRead",
          RolesTestUtils.resourcePolicy(Arrays.asList(
              RolesTestUtils.resourceOperation("Topic", Collections.emptySet()),
              RolesTestUtils.resourceOperation("Group", Collections.emptySet()))));

  /**
   * Same operations as RESOURCE_OWNER_ROLE but scoped to "organization" instead of "cluster".
   */
  public static final Role ORG_RESOURCE_OWNER_ROLE =
      RolesTestUtils
          .role("OrgResourceOwner", RolesTestUtils.scopedResourcePolicy("organization",
                  resourceOwnerOps));

  /**
   * Same operations again, scoped to "environment".
   */
  public static final Role ENV_RESOURCE_OWNER_ROLE =
      RolesTestUtils
          .role("EnvResourceOwner", RolesTestUtils.scopedResourcePolicy("environment",
              resourceOwnerOps));

  /**
   * Gives a role with a "cluster" policy, the boolean false and no resource operations, for tests
   * that need only the name.
   */
  public static Role role(String roleName) {
    return new Role(roleName, null, "public", false, null,
        new AccessPolicy("cluster", false, Collections.emptyList()), null);
  }

  public static Role role(String roleName, AccessPolicy accessPolicy) {
    return new Role(roleName, null, "public", Boolean.FALSE, null, accessPolicy, null);
  }

  public static AccessPolicy clusterPolicy(Collection<AccessPolicy.ResourceOperations>
                                               resourceOperations) {
    return new AccessPolicy("cluster", false, resourceOperations);
  }

  public static AccessPolicy resourcePolicy(Collection<AccessPolicy.ResourceOperations>
                                                resourceOperations) {
    // Identical to clusterPolicy except that it passes true as the second AccessPolicy argument.
    return new AccessPolicy("cluster", true, resourceOperations);
  }

  /**
   * Like resourcePolicy but with a caller-chosen scope, for example "organization" or
   * "environment".
   */
  public static AccessPolicy scopedResourcePolicy(String scope, Collection<AccessPolicy.ResourceOperations>
      resourceOperations) {
    return new AccessPolicy(scope, true, resourceOperations);
  }

  public static AccessPolicy.ResourceOperations resourceOperation(String resourceType,
                                                                  Collection<String> operations) {
    return new AccessPolicy.ResourceOperations(resourceType, operations);
  }

  /**
   * Exact, case-sensitive match against five names: "ClusterAdmin" gives true, "DeveloperRead" or
   * "clusteradmin" gives false.
   */
  public static boolean isClusterRole(String rolename) {
    Set<String> clusterRoles = new HashSet<>(Arrays.asList("SystemAdmin", "UserAdmin", "SecurityAdmin", "Operator", "ClusterAdmin"));
    return clusterRoles.contains(rolename);
  }

  public static JsonNode rolesJsonNode(String rolesFileName) throws IOException {
    // The resource is resolved through the class loader of RbacRoles, so rolesFileName is a
    // classpath path, not a file-system path.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(RbacRoles.class.getClassLoader().getResourceAsStream(rolesFileName)))) {
      JsonNode fromFile = JsonMapper.objectMapper().readTree(reader).get("roles");
      for (JsonNode role : fromFile) {
        // Three cases: a role with both "policy" and "policies" gets the policy appended to the
        // end of the existing array; a role with only "policy" gets a new one-element array; a
        // role with neither is left as is.
        JsonNode policy = role.get("policy");
        if (policy != null) {
          ((ObjectNode) role).remove("policy");
          // Assumes that an existing "policies" value is a JSON array, since the cast fails
          // otherwise.
          ArrayNode policies = (ArrayNode) role.get("policies");
          if (policies != null)
            policies.add(policy);
          else {
            policies = new ArrayNode(JsonNodeFactory.instance);
            policies.add(policy);
            ((ObjectNode) role).set("policies", policies);
          }
        }
      }
      // The returned node is the tree changed in place, so callers see only the "policies" form.
      return fromFile;
    }
  }

  /**
   * Re-reads and re-normalizes the whole file on every call, then returns the first role whose
   * "name" matches exactly, or null when none does.
   */
  public static JsonNode roleJsonNode(String rolesFileName, String roleName) throws IOException {
    JsonNode roles = rolesJsonNode(rolesFileName);
    for (JsonNode r : roles) {
      if (r.get("name").asText().equals(roleName)) {
        return r;
      }
    }
    return null;
  }

  public static JsonNode rolesJsonFromRolesEndpoint(String version, int actualMdsPort,
                                                          String authHeaderValue, String namespace, int expectedStatus)
      throws JsonProcessingException {
    // A new client is made on each call and closed with its response.
    try (Client client = ClientBuilder.newClient();
      Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
          .path("/" + version + "/roles")
          .queryParam("namespace", namespace)
          .request(MediaType.APPLICATION_JSON)
          .header("Authorization", authHeaderValue)
          .get()) {

      // TestNG takes the actual value first; a mismatch fails the test before any body is read.
      Assert.assertEquals(response.getStatus(), expectedStatus);

      // When the expected status is itself not 200 the assertion passes and the caller gets null,
      // so null means "expected error seen", not "no roles".
      if (response.getStatus() != 200)
        return null;

      // The body is read fully as a string and then parsed, which can throw
      // JsonProcessingException on a malformed body.
      return JsonMapper.objectMapper().readTree(response.readEntity(String.class));
    }
  }

  /**
   * Fetches a single role at .../<version>/roles/<roleName>, with the role name appended to the
   * path without a namespace parameter, and returns it as a generic map for field-by-field checks.
   */
  public static Map<String, Object> roleJsonFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                                               String authHeaderValue, int expectedStatus) {
    try (Client client = ClientBuilder.newClient();
      Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/" + version + "/roles/"+ roleName)
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", authHeaderValue)
        .get()) {

      Assert.assertEquals(response.getStatus(), expectedStatus);

      if (response.getStatus() != 200)
        return null;

      return JsonUtils.stringToType(response.readEntity(String.class), new TypeReference<Map<String, Object>>() {});
    }
  }

  /**
   * Same request as roleJsonFromRolesEndpoint, but the body is bound to Role so it can be compared
   * with the constants above.
   */
  public static Role roleFromRolesEndpoint(String roleName, String version, int actualMdsPort,
                                            String authHeaderValue, int expectedStatus) {
    try (Client client = ClientBuilder.newClient();
      Response response = client.target(String.format("http://localhost:%s/security", actualMdsPort))
        .path("/" + version + "/roles/"+ roleName)
        .request(MediaType.APPLICATION_JSON)
        .header("Authorization", authHeaderValue)
        .get()) {

      Assert.assertEquals(response.getStatus(), expectedStatus);

      if (response.getStatus() != 200)
        return null;

      return JsonUtils.stringToType(response.readEntity(String.class), new TypeReference<Role>() {});
    }
  }
}
