package com.calvotro.sdk;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The shared Jackson mapper for the SDK's plain JSON objects: unknown properties are skipped when
 * reading, null fields are left out when writing.
 */
public final class Json {
  public static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  private Json() {
  }

  /** Writes value as JSON to out. */
  public static void write(OutputStream out, Object value) throws IOException {
    mapper.writeValue(out, value);
  }
}
