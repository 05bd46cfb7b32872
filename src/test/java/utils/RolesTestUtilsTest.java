/*
 * Tests RolesTestUtils against its fixed role constants, the roles file, and a server started once
 * for the class. That server gets a port from MdsTestUtil and is stopped after all tests. The
 * endpoint helpers take a version, port, Authorization header and expected HTTP status. When the
 * expected status is 404 or 401, they return null instead of a role.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import io.confluent.security.roledefinitions.AccessPolicy;
import io.confluent.security.roledefinitions.Role;

import java.util.List;
import java.util.Set;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import standin.MetadataServiceStandIn;

public class RolesTestUtilsTest {

  private HttpServer mds;
  private int port;

  @BeforeClass
  public void startMetadataService() throws Exception {
    // Port 8090 is preferred. The port actually bound is shared by every test in the class.
    mds = MetadataServiceStandIn.start(Integer.parseInt(MdsTestUtil.acquirePort(8090)));
    port = mds.getAddress().getPort();
  }

  @AfterClass
  public void stopMetadataService() {
    // Zero delay closes the server at once without waiting for open exchanges.
    mds.stop(0);
  }

  @Test
  public void fixedRolesAndBuilders() {
    AccessPolicy systemAdmin = RolesTestUtils.SYSTEM_ADMIN_ROLE.policy;
    assertEquals(systemAdmin.scopeType, "cluster");
    assertFalse(systemAdmin.bindWithResource);
    AccessPolicy.ResourceOperations all = systemAdmin.allowedOperations.iterator().next();
    assertEquals(all.resourceType, "All");
    assertEquals(all.operations, Set.of("All"));

    AccessPolicy orgOwner = RolesTestUtils.ORG_RESOURCE_OWNER_ROLE.policy;
    assertEquals(orgOwner.scopeType, "organization");
    assertTrue(orgOwner.bindWithResource);
    // The organization owner role allows five resource-operation entries.
    assertEquals(orgOwner.allowedOperations.size(), 5);
    assertTrue(RolesTestUtils.RESOURCE_OWNER_ROLE.policy.bindWithResource);
    // role(name) for a name like "Empty" yields a policy with no allowed operations.
    assertTrue(RolesTestUtils.role("Empty").policy.allowedOperations.isEmpty());

    // Operator counts as a cluster role, while ResourceOwner does not.
    assertTrue(RolesTestUtils.isClusterRole("Operator"));
    assertFalse(RolesTestUtils.isClusterRole("ResourceOwner"));
  }

  @Test
  public void rolesFileFoldsPolicyIntoPolicies() throws Exception {
    // After folding, no role keeps a single "policy". Each role in this file ends up with exactly
    // one entry in "policies".
    for (JsonNode role : RolesTestUtils.rolesJsonNode(MetadataServiceStandIn.ROLES_FILE)) {
      assertFalse(role.has("policy"));
      assertEquals(role.get("policies").size(), 1);
    }
    JsonNode systemAdmin =
        RolesTestUtils.roleJsonNode(MetadataServiceStandIn.ROLES_FILE, "SystemAdmin");
    assertEquals(systemAdmin.get("policies").get(0).get("scopeType").asText(), "cluster");
    // An unknown role name gives null rather than an exception.
    assertNull(RolesTestUtils.roleJsonNode(MetadataServiceStandIn.ROLES_FILE, "NoSuchRole"));
  }

  @Test
  public void rolesEndpoint() throws Exception {
    // The public namespace served here holds nine roles.
    assertEquals(RolesTestUtils.rolesJsonFromRolesEndpoint("v1", port, "Bearer t", "public", 200)
        .size(), 9);
    assertEquals(RolesTestUtils.roleJsonFromRolesEndpoint("Operator", "v1", port, "Bearer t", 200)
        .get("name"), "Operator");

    Role developerRead =
        RolesTestUtils.roleFromRolesEndpoint("DeveloperRead", "v1", port, "Bearer t", 200);
    assertEquals(developerRead.namespace, "public");
    assertTrue(developerRead.policy.bindWithResource);
    // Operations come back as a List, so their order as served matters to this check.
    assertEquals(developerRead.policy.allowedOperations.iterator().next().operations,
        List.of("Read", "Describe"));

    assertNull(RolesTestUtils.roleFromRolesEndpoint("NoSuchRole", "v1", port, "Bearer t", 404));
    // With no Authorization header the server answers 401, and the helper returns null.
    assertNull(RolesTestUtils.rolesJsonFromRolesEndpoint("v1", port, null, "public", 401));
  }
}
