/*
 * Declares an empty public class with no fields or methods.
 */
package com.calvotro.register.services.CardSwipePlugins.IDTech;

public class SecureMagII {
}
