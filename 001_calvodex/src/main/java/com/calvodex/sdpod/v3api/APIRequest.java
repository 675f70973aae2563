/*
 * Carries one entity API call from creation to response: fixed input and flags set by getInstance,
 * changeable flags, a per-request map of transient values and the messages gathered for the
 * response. EntityHandler keeps the request in APIContext while it runs and reads beginNewTxn to
 * decide whether it owns a transaction.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One call of an entity operation: its input, flags, transient values and response.
 */
public class APIRequest {

	public static class RequestPolicy {
		public Boolean skipAuthorization;
		public Boolean fromClient;
	}

	/**
	 * Collects message sets in the order added; getMessages returns the live list.
	 */
	public static class EntityResponse {
		private final List<EntityMessages> messages = new ArrayList<EntityMessages>();

		public void addMessages(EntityMessages entityMessages) {
			messages.add(entityMessages);
		}

		public List<EntityMessages> getMessages() {
			return messages;
		}
	}

	public final InputData inputData;
	public final NavigationInfo navigationInfo;
	public final Boolean skipBasicValidation;
	public final EntityOperation operation;
	public final Boolean isImport;
	public final Long userId;
	public RequestPolicy requestPolicy = new RequestPolicy();
	public Boolean fromClient;
	public String convenienceOperationName;
	/**
	 * True by default; when false the handler neither begins, commits nor rolls back a
	 * transaction.
	 */
	public boolean beginNewTxn = true;
	public EntityResponse er = new EntityResponse();
	/**
	 * Scoped to this request; a key never set gives null.
	 */
	private final Map<String, Object> transientValues = new HashMap<String, Object>();

	private APIRequest(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation, Boolean isImport, Long userId) {
		this.inputData = inputData;
		this.navigationInfo = navigationInfo;
		this.skipBasicValidation = skipBasicValidation;
		this.operation = operation;
		this.isImport = isImport;
		this.userId = userId;
	}

	public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, Boolean skipBasicValidation, EntityOperation operation, Boolean isImport, Long userId) {
		return new APIRequest(inputData, navigationInfo, skipBasicValidation, operation, isImport, userId);
	}

	public void setTransientValue(String key, Object value) {
		transientValues.put(key, value);
	}

	public Object getTransientValue(String key) {
		return transientValues.get(key);
	}
}
