package io.confluent.rbacapi.entities;

import io.confluent.security.authorizer.Scope;

/**
 * Stand-in for the metadata service API's scope entity, which wraps a Scope.
 */
public class MdsScope {

  private final Scope scope;

  public MdsScope(Scope scope) {
    this.scope = scope;
  }

  public Scope scope() {
    return scope;
  }
}
