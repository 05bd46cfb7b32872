package io.confluent.security.roledefinitions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * Stand-in for a role definition's access policy: the scope type it binds at, whether it binds
 * with a resource, and the operations it allows on each resource type.
 */
public class AccessPolicy {
  public final String scopeType;
  public final boolean bindWithResource;
  public final Collection<ResourceOperations> allowedOperations;

  @JsonCreator
  public AccessPolicy(@JsonProperty("scopeType") String scopeType,
                      @JsonProperty("bindWithResource") boolean bindWithResource,
                      @JsonProperty("allowedOperations")
                          Collection<ResourceOperations> allowedOperations) {
    this.scopeType = scopeType;
    this.bindWithResource = bindWithResource;
    this.allowedOperations = allowedOperations;
  }

  public static class ResourceOperations {
    public final String resourceType;
    public final Collection<String> operations;

    @JsonCreator
    public ResourceOperations(@JsonProperty("resourceType") String resourceType,
                              @JsonProperty("operations") Collection<String> operations) {
      this.resourceType = resourceType;
      this.operations = operations;
    }
  }
}
