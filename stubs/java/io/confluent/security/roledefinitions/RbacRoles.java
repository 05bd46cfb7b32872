package io.confluent.security.roledefinitions;

/**
 * Stand-in for the role definitions loader; only its class loader is used, to find a roles file.
 */
public class RbacRoles {
}
