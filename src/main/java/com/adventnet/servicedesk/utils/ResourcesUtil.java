package com.adventnet.servicedesk.utils;

import javax.transaction.TransactionManager;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Transactions and writes of the service desk.
 */
public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The thread's transaction: begin, commit, rollback, suspend and resume. */
	public TransactionManager getUserTransaction() {
		return RelationalAPI.getInstance().getTransactionManager();
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.getInstance().update(dataObject);
	}
}
