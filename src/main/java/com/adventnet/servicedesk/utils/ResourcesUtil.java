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

	/** The message bundle of the request's user: the text of a key, or the key where there is none. */
	public java.util.ResourceBundle getResourceBundle(javax.servlet.http.HttpServletRequest request) {
		return new java.util.ResourceBundle() {
			@Override
			protected Object handleGetObject(String key) {
				return com.calvodex.sdpod.v3api.utils.SDResourceBundle.getI18nMsg(key);
			}

			@Override
			public java.util.Enumeration<String> getKeys() {
				return java.util.Collections.emptyEnumeration();
			}
		};
	}

	/** The user's locale: the server's, which every user has. */
	public java.util.Locale getLocale(Long userId) {
		return java.util.Locale.getDefault();
	}

	/** The message bundle of the locale: the text of a key, or the key where there is none. */
	public java.util.ResourceBundle getResourceBundle(java.util.Locale locale) {
		return getResourceBundle((javax.servlet.http.HttpServletRequest) null);
	}

	/** The task engine. */
	public com.adventnet.taskengine.Scheduler getTaskEngine() {
		return com.adventnet.taskengine.Scheduler.getInstance();
	}

	/** The class of the task (or calendar workflow) of the name: a device's scan (ScanDevice) is the stand-in of stubs/. */
	public String getTaskClassName(String taskName) {
		return java.util.Map.of("ScanDevice", "standin.ScanDevice", "O365ScheduleTemplate", "com.calvodex.servicedesk.setup.task.O365ScheduleTask").get(taskName);
	}

	/** Runs the update query. */
	public int update(com.adventnet.ds.query.UpdateQuery query) throws DataAccessException {
		return RelationalAPI.getInstance().update(query);
	}

	/** Deletes the rows that match the criteria from the table its columns name. */
	public int delete(com.adventnet.ds.query.Criteria criteria) throws DataAccessException {
		return DataAccessUtil.getInstance().delete(criteria);
	}

	public DataObject constructDataObject() {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	/** Writes the new rows of the DataObject; returns it with their generated keys. */
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.getInstance().update(dataObject);
	}

	/** Runs the work once the thread's transaction has committed (not where it rolls back); now where there is none. */
	public void runAfterCommit(Runnable work) throws Exception {
		javax.transaction.Transaction transaction = getUserTransaction().getTransaction();
		if (transaction == null) {
			work.run();
			return;
		}
		transaction.registerSynchronization(new javax.transaction.Synchronization() {
			public void beforeCompletion() {
			}

			public void afterCompletion(int status) {
				if (status == javax.transaction.Status.STATUS_COMMITTED) {
					work.run();
				}
			}
		});
	}

	/** The user's date format: one for every user here. */
	public String getUserDateFormat(Long userId) {
		return "dd/MM/yyyy HH:mm";
	}

	/** The user's time zone: the server's for every user here. */
	public String getUserTimeZone(Long userId) {
		return java.util.TimeZone.getDefault().getID();
	}

	public DataObject get(String tableName, com.adventnet.ds.query.Criteria criteria) throws DataAccessException {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}
}
