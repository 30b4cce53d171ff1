/*
 * Forwards each check to junit.framework.Assert only while ACoDriverActivity.DEBUG is true; in
 * other builds every method returns without checking, so a failed condition goes unnoticed. A
 * failure throws junit's AssertionFailedError. The arguments are still evaluated by the caller
 * either way, so expressions passed in must not depend on the check being skipped.
 */
package com.belvemex.aCoDriver.System;

import com.belvemex.aCoDriver.ACoDriverActivity;

public class Assert {

	public static void assertTrue(boolean condition) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertTrue(condition);
		}
	}

	public static void assertTrue(String message, boolean condition) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertTrue(message, condition);
		}
	}

	public static void assertFalse(boolean condition) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertFalse(condition);
		}
	}

	public static void assertNotNull(Object condition) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertNotNull(condition);
		}
	}

	public static void assertNotNull(String message, Object condition) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertNotNull(message, condition);
		}
	}

	public static void fail() {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.fail();
		}
	}

	public static void fail(String message) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.fail(message);
		}
	}

	public static void assertEquals(Object expected, Object actual) {
		if (ACoDriverActivity.DEBUG) {
			junit.framework.Assert.assertEquals(expected, actual);
		}
	}
}
