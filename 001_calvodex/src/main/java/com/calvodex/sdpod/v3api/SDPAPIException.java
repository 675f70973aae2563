package com.calvodex.sdpod.v3api;

/**
 * A refused entity operation: a message key, the refused value, an error code and the field it concerns.
 */
public class SDPAPIException extends Exception {

	public final int code;
	public final String field;

	public SDPAPIException(String key, String value, int code, String field) {
		super(key + ": " + value);
		this.code = code;
		this.field = field;
	}
}
