package com.calvodex.sdpod.v3api;

/**
 * Holds the request that an EntityHandler is handling on this thread.
 */
public class APIContext {

	private static final ThreadLocal<APIRequest> API_REQUEST = new ThreadLocal<APIRequest>();

	public static APIRequest getAPIRequest() {
		return API_REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request) {
		API_REQUEST.set(request);
	}
}
