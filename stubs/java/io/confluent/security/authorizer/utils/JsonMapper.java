package io.confluent.security.authorizer.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the authorizer's shared Jackson mapper.
 */
public final class JsonMapper {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private JsonMapper() { }

  public static ObjectMapper objectMapper() {
    return OBJECT_MAPPER;
  }
}
