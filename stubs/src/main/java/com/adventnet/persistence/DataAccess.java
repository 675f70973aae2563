// Stand-in for the persistence framework's DataAccess: hands on the served Geronimo transaction manager.
package com.adventnet.persistence;

import javax.transaction.TransactionManager;

import org.apache.geronimo.transaction.manager.TransactionManagerImpl;

public class DataAccess {

	private static TransactionManager transactionManager;

	public static synchronized TransactionManager getTransactionManager() throws Exception {
		if (transactionManager == null) {
			transactionManager = new TransactionManagerImpl();
		}
		return transactionManager;
	}
}
