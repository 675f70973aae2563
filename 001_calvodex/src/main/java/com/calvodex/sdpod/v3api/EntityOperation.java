package com.calvodex.sdpod.v3api;

/**
 * The entity operations that the handlers serve.
 */
public enum EntityOperation {
	ADD, UPDATE
}
