/*
 * Gathers the failure texts of one entity operation for its response.
 */
package com.calvodex.sdpod.v3api.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages of an entity operation's response.
 */
public class EntityMessages {

	private final List<String> failures = new ArrayList<String>();

	public void addFailure(Exception e) {
		// Keeps only the message text, which may be null.
		failures.add(e.getMessage());
	}

	public List<String> getFailures() {
		return failures;
	}
}
