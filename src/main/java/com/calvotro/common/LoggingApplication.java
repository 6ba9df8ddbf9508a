package com.calvotro.common;

/**
 * Base of the app's Application: the logging set-up (debug switch and its receiver, crash reporter)
 * and the merchant binding of CommonApplication, so the one Application object the activities cast
 * to serves both the common and the common2 callers.
 */
@SuppressWarnings("deprecation")
public class LoggingApplication extends CommonApplication {
}
