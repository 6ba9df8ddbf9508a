package com.calvotro.sdk;

/**
 * A record's field key that knows how to read its value out of the record.
 */
public interface ValueExtractorEnum<T> {
  Object extractValue(T instance);
}
