package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import javax.transaction.TransactionManager;

/**
 * Runs an entity operation: keeps the request in APIContext while it runs and, when the request
 * begins its own transaction, commits it or rolls it back and rethrows.
 */
public abstract class EntityHandler {

	public void handleAPICall(APIRequest request) throws Exception {
		APIRequest outerRequest = APIContext.getAPIRequest();
		TransactionManager transactionManager = DataAccess.getTransactionManager();
		APIContext.setAPIRequest(request);
		try {
			if (request.beginNewTxn) {
				transactionManager.begin();
			}
			try {
				process(request);
			} catch (Exception e) {
				if (request.beginNewTxn) {
					transactionManager.rollback();
				}
				throw e;
			}
			if (request.beginNewTxn) {
				transactionManager.commit();
			}
		} finally {
			APIContext.setAPIRequest(outerRequest);
		}
	}

	protected abstract void process(APIRequest request) throws Exception;
}
