package com.calvodex.sdpod.v3api.utils;

/**
 * Base of the API utility classes, which hold only static helpers.
 */
public class APIFrameworkUtil {

	protected APIFrameworkUtil() {
	}
}
