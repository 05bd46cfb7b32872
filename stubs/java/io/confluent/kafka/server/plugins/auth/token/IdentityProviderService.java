package io.confluent.kafka.server.plugins.auth.token;

/**
 * Stand-in for the identity provider that the library's caller hands in; the OAuth config
 * builders read its JWKS endpoint and issuer.
 */
public interface IdentityProviderService {

  String getJwksEndpoint();

  String getIssuer();
}
