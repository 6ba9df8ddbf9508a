/*
 * Declares an empty public class in the http package, with no fields or methods.
 */
package com.calvotro.http;

public class CloverRequester {
}
