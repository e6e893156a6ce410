package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The error log: entries of a module's failures, kept for the log clean-up to purge.
 */
public class ErrorLogUtil {

	private static final ErrorLogUtil INSTANCE = new ErrorLogUtil();

	public static ErrorLogUtil getInstance() {
		return INSTANCE;
	}

	/** Writes an entry (level 1: an error) of the module and title; returns its id. */
	public Long populateCommonSystemLogRetID(String module, String title, String message, String details, int level, int type) throws DataAccessException {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("ErrorLog");
		row.set("TYPE", level == 1 ? "Error" : "Warning");
		row.set("OCCURREDTIME", System.currentTimeMillis());
		row.set("MODULE", module);
		row.set("TITLE", title);
		row.set("MESSAGE", message);
		row.set("DETAILS", details);
		row.set("LOGTYPE", type);
		dobj.addRow(row);
		return DataAccessUtil.getInstance().update(dobj).getFirstRow("ErrorLog").getLong("ERRORLOGID");
	}
}
