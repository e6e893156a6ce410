/*
 * Deletes old ErrorLog rows and their attachments as a scheduled task, driven by global config
 * values. A negative CLEANUP_ERROR_LOG_LIMIT turns the task off. Otherwise one criteria over
 * ErrorLog TYPE and OCCURREDTIME is built and used twice: first to delete attachment files and
 * ErrorLogAttachments rows through a join, then to delete the ErrorLog rows. Both phases work in
 * batches sized by BATCH_SIZE. Each phase re-runs the same first-page query until it returns
 * nothing, because each deleted batch no longer matches. Exceptions are logged and end the run.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorlogCleanupScheduleTask implements Task{
	
	private Logger logger = Logger.getLogger(ErrorlogCleanupScheduleTask.class.getName());

	/**
	 * Setting names read through GlobalConfigUtil: BATCH_SIZE and ERROR_RETAIN_DAYS are read with
	 * ERRORLOG_CLEANUP_TASK, and CLEANUP_ERROR_LOG_LIMIT is read with CLEANUP_TASK.
	 */
	public static final String ERRORLOG_CLEANUP_TASK = "ERRORLOG_CLEANUP_TASK";
	public static final String CLEANUP_ERROR_LOG_LIMIT = "CLEANUP_ERROR_LOG_LIMIT";
	public static final String CLEANUP_TASK = "CLEANUP_TASK";
	public static final String ERROR_RETAIN_DAYS = "ERROR_RETAIN_DAYS";
	public static final String BATCH_SIZE = "BATCH_SIZE";

	@Override
	public void executeTask(TaskContext context) {
		logger.log(Level.INFO,"ErrorlogCleanupScheduleTask inside executeTask()...");
		try {
			if (!isErrorlogCleanupEnabled()) {
				logger.log(Level.INFO," Errorlog Cleaning is disabled.");
				return;
			}
//clean up error log	
			cleanErrorLogs();		
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while executing ErrorlogCleanupScheduleTask",e);
		}
		logger.log(Level.INFO,"ErrorlogCleanupScheduleTask execution completed...");
	}
	
	private void cleanErrorLogs() throws Exception {

		Criteria deleteCriteria = getErrorLogCleanupCriteria();
		// Attachments go first because their query filters on ErrorLog columns through the join;
		// once the log rows are deleted, their attachments would no longer match.
		cleanUpErrorLogAttachments(deleteCriteria);	
		
//clean up errorlog		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ErrorLog"));
		// A value that is not an integer makes parseInt throw, which aborts the run in
		// executeTask's catch.
		int batchSize = Integer
				.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));
		// Zero means no batching: one delete by criteria, with no select-and-loop.
		if (batchSize == 0) {
			DataAccessUtil.getInstance().delete(deleteCriteria);
			return;
		}
		else if (batchSize < 0) {
			// Any negative size falls back to 10000 rows per batch.
			batchSize = 10000;
		}
		
		int batchCount = 0;

		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
		selectQuery.setCriteria(deleteCriteria);
		// The range always starts at 0; deleted rows drop out of the result, so each re-run of
		// this query returns the next batch, lowest ERRORLOGID first.
		selectQuery.setRange(new Range(0, batchSize));
		
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "ERRORLOGID"), true));
		
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

		while (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLog")) {
			// A null criteria marks every fetched ErrorLog row for deletion; update then commits
			// them.
			dataObject.deleteRows("ErrorLog",(Criteria) null);
			DataAccessUtil.getInstance().update(dataObject);
			dataObject = DataAccessUtil.getInstance().get(selectQuery);
			// The count is logged before it is incremented, so the first batch logs 0.
			logger.log(Level.INFO, "Completed Deletion of ErrorLogs batchCount : " + batchCount);
			batchCount++;
		}
	}

	private void cleanUpErrorLogAttachments(Criteria deleteCriteria) throws Exception {
		logger.log(Level.INFO, "Inside cleanUpErrorLogAttachments");

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ErrorLogAttachments"));
		// The left join brings in the ErrorLog columns that deleteCriteria filters on.
		selectQuery.addJoin(new Join("ErrorLogAttachments", "ErrorLog", new String[] { "ERRORLOGID" },
				new String[] { "ERRORLOGID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn("ErrorLogAttachments", "*"));

		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
		selectQuery.setCriteria(deleteCriteria);

		int batchSize = Integer
				.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(BATCH_SIZE, ERRORLOG_CLEANUP_TASK));

		if (batchSize < 0) {
			batchSize = 10000;
		}
		// Unlike cleanErrorLogs, a size of 0 here still loops, but with no range, so the first
		// fetch takes every matching attachment.
		if (batchSize != 0) {
			selectQuery.setRange(new Range(0, batchSize));
		}
		
		int batchCount = 0;
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		while (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("ErrorLogAttachments")) {

			for (Iterator rowIterator = dataObject.getRows("ErrorLogAttachments"); rowIterator.hasNext();) {
				Row row = (Row) rowIterator.next();
				AttachmentUtil.getInstance().deleteAttachments(row.getLong("ATTACHMENTID"), true);
				logger.log(Level.FINE, "ATTACHMENT ID to be deleted is " + row.getLong("ATTACHMENTID"));
			}
			
			// The attachment content goes first, then the link rows, so the next fetch of the same
			// query skips this batch.
			dataObject.deleteRows("ErrorLogAttachments", (Criteria) null);

			DataAccessUtil.getInstance().update(dataObject);
			dataObject = DataAccessUtil.getInstance().get(selectQuery);
			logger.log(Level.INFO, "Completed Deletion of ErrorgLog attachments batchCount : " + batchCount);
			batchCount++;

		}
		logger.log(Level.INFO, "Completed Deletion ErrorlogAttachments");
	}

	/**
	 * Picks non-Error logs, including those with a null TYPE, older than min(limit, 365) days. It
	 * also picks Error logs older than ERROR_RETAIN_DAYS when that value is 0 or more. Example:
	 * limit 500 and retain days 90 delete non-Error logs over 365 days old and Error logs over 90
	 * days old. With retain days -1, no Error logs are deleted.
	 */
	private Criteria getErrorLogCleanupCriteria() throws Exception {

		int notErrorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT, CLEANUP_TASK));

		notErrorTimeLimit = Math.min(notErrorTimeLimit, 365);

		Criteria occurredTimeCriteria = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"),
				DateTime.getMillisBeforeDays(notErrorTimeLimit), QueryConstants.LESS_THAN);

		Criteria typeCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.NOT_EQUAL);

		// Needed because a NOT_EQUAL comparison in SQL never matches a NULL TYPE.
		Criteria nullCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), null, QueryConstants.EQUAL);

		Criteria criteria = occurredTimeCriteria.and(typeCriteria.or(nullCriteria));

		int errorTimeLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(ERROR_RETAIN_DAYS, ERRORLOG_CLEANUP_TASK));

		if (errorTimeLimit >= 0) {
			Criteria errorCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.EQUAL);		
			errorCriteria = errorCriteria.and(new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"),
					DateTime.getMillisBeforeDays(errorTimeLimit), QueryConstants.LESS_THAN));

			criteria = criteria.or(errorCriteria);

		}
		logger.log(Level.FINE, "ErrorLog Cleanup Criteria is :: {0}", criteria);

		return criteria;
	}

	/**
	 * A limit of 0 or more enables cleanup; only negative values disable it.
	 */
	private boolean isErrorlogCleanupEnabled() throws Exception {
		int limit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(CLEANUP_ERROR_LOG_LIMIT, CLEANUP_TASK));
		if (limit < 0) {
			return false;
		}
		return true;
	}

	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO,"ErrorlogCleanupScheduleTask inside stopTask()...");
	}

}
