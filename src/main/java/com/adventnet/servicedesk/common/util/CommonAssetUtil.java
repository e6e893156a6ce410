package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Asset lookups shared by the asset and CMDB code.
 */
public class CommonAssetUtil {

	private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

	public static CommonAssetUtil getInstance() {
		return INSTANCE;
	}

	/** The scan threads that run, by audit token: the scan's id, then _ and the thread's part. */
	private static final java.util.Map<String, Thread> RUNNING_SCANS = new java.util.concurrent.ConcurrentHashMap<>();

	/** Records that the scan thread of the audit token, the current thread, runs. */
	public void addRunningScanDetail(String auditToken) {
		RUNNING_SCANS.put(auditToken, Thread.currentThread());
	}

	/** Whether a thread of the scan (its id) other than the current one runs. */
	public boolean isOtherChildThreadRunning(String scanId) {
		return RUNNING_SCANS.entrySet().stream().anyMatch(e -> e.getKey().startsWith(scanId + "_") && e.getValue() != Thread.currentThread() && e.getValue().isAlive());
	}

	/** Records that the scan thread of the audit token has ended. */
	public void removeRunningScanDetail(String auditToken) {
		RUNNING_SCANS.remove(auditToken);
	}

	/** The id of the asset state of the name; null where there is none. */
	public Long getAssetStateId(String stateName) throws DataAccessException {
		return (Long) DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), stateName, QueryConstants.EQUAL))
				.getFirstValue("ResourceState", "RESOURCESTATEID");
	}
}
