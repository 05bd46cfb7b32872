package io.confluent.security.roledefinitions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Stand-in for a role definition as the roles file and the roles endpoint hold it: a role has
 * either one "policy" or a list of "policies".
 */
public class Role {
  public final String name;
  public final String displayName;
  public final String namespace;
  public final boolean internal;
  public final String description;
  public final AccessPolicy policy;
  public final List<AccessPolicy> policies;

  @JsonCreator
  public Role(@JsonProperty("name") String name,
              @JsonProperty("displayName") String displayName,
              @JsonProperty("namespace") String namespace,
              @JsonProperty("internal") boolean internal,
              @JsonProperty("description") String description,
              @JsonProperty("policy") AccessPolicy policy,
              @JsonProperty("policies") List<AccessPolicy> policies) {
    this.name = name;
    this.displayName = displayName;
    this.namespace = namespace;
    this.internal = internal;
    this.description = description;
    this.policy = policy;
    this.policies = policies;
  }
}
