/*
 * Repairs assets that have more than one open ResourceStateHistory row (ENDTIME null). A grouped
 * query finds each such resource and its helpdesk, and the thread's helpdesk is switched to it
 * before that resource is handled. Resources with exactly two open rows are fixed; those with
 * three or more are left as they are. Matching state and previous state mark the first row as a
 * duplicate to delete. Otherwise the resource's current state and owner decide between closing
 * both rows and moving the resource to a new state, or just deleting the first row. Whether it
 * fails or not, the thread's helpdesk is cleared and the ASSET flag isMigrateStateHistoryData is
 * set to "true".
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MigrateStateHistoryTask implements Task {

	static Logger logger = Logger.getLogger(MigrateStateHistoryTask.class.getName());

	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		try {
			// An exception here ends the pass for all remaining resources; it is only printed.
			handleDuplicateStateHistoryEntries();
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			logger.log(Level.INFO, "State history cleanup ends");
			// The loop leaves the last resource's helpdesk set, so it is cleared here.
			MDHThreadLocal.remove();
			try {
				// Set even when the repair threw, so the flag does not show that every resource
				// was fixed.
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isMigrateStateHistoryData", "ASSET", "true");
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Error while updating in globalconfig for MigrateStateHistoryTask {0}",new Object[] { e });
			}
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

	@SuppressWarnings("unchecked")
	private void handleDuplicateStateHistoryEntries() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
		// Grouped by RESOURCEID, the maximum RESOURCEID in a group is that id itself, so the
		// result carries the resource id under this alias.
		Column col = Column.getColumn("ResourceStateHistory", "RESOURCEID").maximum();
		col.setColumnAlias("STATEHISTORYID");
		col.setColumnName("STATEHISTORYID");
		col.setTableAlias("ResourceStateHistory");
		sq.addSelectColumn(col);
		// The Resources columns are aggregated so they can be selected alongside the GROUP BY; the
		// result then holds a Resources row that can be found by RESOURCEID.
		Column resCol = Column.getColumn("Resources", "RESOURCEID").maximum();
		resCol.setColumnAlias("RESOURCEID");
		resCol.setColumnName("RESOURCEID");
		resCol.setTableAlias("Resources");
		sq.addSelectColumn(resCol);
		Column resColumn = Column.getColumn("Resources", "HELPDESKID").maximum();
		resColumn.setColumnAlias("HELPDESKID");
		resColumn.setColumnName("HELPDESKID");
		resColumn.setTableAlias("Resources");
		sq.addSelectColumn(resColumn);

		sq.addJoin(new Join("ResourceStateHistory", "Resources", new String[] { "RESOURCEID" },
				new String[] { "RESOURCEID" }, Join.INNER_JOIN));

		Criteria cri = new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null,
				QueryConstants.EQUAL);

		sq.setCriteria(cri);
		List list = new ArrayList(2);
		list.add(Column.getColumn("ResourceStateHistory", "RESOURCEID"));
		// This HAVING condition keeps only resources with two or more open history rows.
		GroupByClause gbc = new GroupByClause(list, new Criteria(
				Column.getColumn("ResourceStateHistory", "STATEHISTORYID").count(), Integer.valueOf(2),
				QueryConstants.GREATER_EQUAL));
		sq.setGroupByClause(gbc);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		if (dObj != null && dObj.containsTable("ResourceStateHistory")) {
			for (Iterator<Row> it = dObj.getRows("ResourceStateHistory"); it.hasNext();) {
				Row row = it.next();
				// The aggregated "STATEHISTORYID" column carries the resource id (see the select above)
				Long resourceId = (Long) row.get("STATEHISTORYID");
				
				Row resourceRow = dObj.getRow("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId, QueryConstants.EQUAL));
				
				if (resourceRow != null) {
					Long helpDeskId = (Long) resourceRow.get("HELPDESKID");
					MDHThreadLocal.setHelpdeskId(helpDeskId);
				}
				else {
					// With no matching Resources row, the queries below run with no helpdesk set.
					MDHThreadLocal.remove();
				}
				
				SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "STATEHISTORYID"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "RESOURCESTATEID"));
				sql.addSelectColumn(Column.getColumn("ResourceStateHistory", "PREVRESOURCESTATEID"));
				Criteria crit = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId,
						QueryConstants.EQUAL);
				crit = crit.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null,
						QueryConstants.EQUAL));
				sql.setCriteria(crit);
				DataObject stateObj = DataAccessUtil.getInstance().get(sql);
				// Only exactly two open rows are handled; a resource with three or more gets no
				// change.
				if(stateObj.size("ResourceStateHistory")==2) {
				Iterator iter = stateObj.getRows("ResourceStateHistory");
				Row historyRow1 = null;
				Row historyRow2 = null;
				// The first row from the iterator becomes historyRow1 and the second becomes
				// historyRow2; the query has no sort, so their order follows the database result.
				while (iter.hasNext()) {
					if (historyRow1 == null)
						historyRow1 = (Row) iter.next();
					else
						historyRow2 = (Row) iter.next();
				}
				// Example: both rows with state 5 and previous state 3 count as duplicates, and
				// the first row is deleted. If historyRow1's previous state is null, the pair is
				// never treated as duplicates.
				if (((Long) historyRow1.get("RESOURCESTATEID")).equals(((Long) historyRow2.get("RESOURCESTATEID"))) && historyRow1.get("PREVRESOURCESTATEID") != null &&
						((Long)historyRow1.get("PREVRESOURCESTATEID")).equals(((Long) historyRow2.get("PREVRESOURCESTATEID")))) {
					stateObj.deleteRow(historyRow1);
					DataAccessUtil.getInstance().update(stateObj);
				}
				else {
					
					// Left joins load the resource's current state definition and any owner rows;
					// containsTable then tells whether the state or an owner exists.
					SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
					query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
					query.addSelectColumn(Column.getColumn("Resources", "HELPDESKID"));
					query.addSelectColumn(Column.getColumn("ResourceState", "*"));
					query.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
					query.addJoin(new Join("Resources", "ResourceOwner", new String[] { "RESOURCEID" },
							new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
					query.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" },
							new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));
					query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId, QueryConstants.EQUAL));
					boolean stateMismatch = false;
					DataObject sqObj = DataAccessUtil.getInstance().get(query);
					Row stateRow = null;
					
					// With no state row there is no mismatch, so the first history row is simply
					// deleted below.
					if (sqObj.containsTable("ResourceState")) {
						stateRow = sqObj.getFirstRow("ResourceState");
						boolean ownershipMandatory = (Boolean)stateRow.get("ISOWNERSHIPMANDATORY");
						boolean ownershipEnabled = (Boolean)stateRow.get("MAINTAINOWNERSHIP");
						if(ownershipMandatory && !sqObj.containsTable("ResourceOwner")) {
							// State needs an owner but none exists: both open rows are closed and
							// a new open row moves the resource to "In Store", keeping the current
							// state as its previous state.
							stateMismatch = true;
							historyRow1.set("ENDTIME",System.currentTimeMillis());
							historyRow2.set("ENDTIME",System.currentTimeMillis());
							Row resRow = sqObj.getFirstRow("Resources");
							Row resStateRow = new Row("ResourceStateHistory");
							resStateRow.set("RESOURCEID",resourceId);
							resStateRow.set("RESOURCESTATEID",CommonAssetUtil.getInstance().getAssetStateId("In Store"));
							resStateRow.set("PREVRESOURCESTATEID",(Long)stateRow.get("RESOURCESTATEID"));
							resStateRow.set("STARTTIME",System.currentTimeMillis());
							// The new history row is recorded as done by the system user.
							resStateRow.set("USERID",ServiceDeskUtil.getInstance().getSystemUser());
							stateObj.addRow(resStateRow);							
							stateObj.updateRow(historyRow1);
							stateObj.updateRow(historyRow2);
							resRow.set("RESOURCESTATEID",CommonAssetUtil.getInstance().getAssetStateId("In Store"));
							sqObj.updateRow(resRow);
							// The history is written before the resource's state is changed; the
							// two updates are separate calls.
							DataAccessUtil.getInstance().update(stateObj);
							DataAccessUtil.getInstance().update(sqObj);
						}
						else if(!ownershipEnabled && sqObj.containsTable("ResourceOwner")) {
							// State does not keep ownership but owners exist: the same
							// close-and-reopen, this time moving the resource to "In Use".
							stateMismatch = true;
							historyRow1.set("ENDTIME",System.currentTimeMillis());
							historyRow2.set("ENDTIME",System.currentTimeMillis());
							Row resRow = sqObj.getFirstRow("Resources");
							Row resStateRow = new Row("ResourceStateHistory");
							resStateRow.set("RESOURCEID",resourceId);
							resStateRow.set("RESOURCESTATEID",CommonAssetUtil.getInstance().getAssetStateId("In Use"));
							resStateRow.set("PREVRESOURCESTATEID",(Long)stateRow.get("RESOURCESTATEID"));
							resStateRow.set("STARTTIME",System.currentTimeMillis());
							resStateRow.set("USERID",ServiceDeskUtil.getInstance().getSystemUser());
							stateObj.addRow(resStateRow);							
							stateObj.updateRow(historyRow1);
							stateObj.updateRow(historyRow2);
							resRow.set("RESOURCESTATEID",CommonAssetUtil.getInstance().getAssetStateId("In Use"));
							sqObj.updateRow(resRow);
							DataAccessUtil.getInstance().update(stateObj);
							DataAccessUtil.getInstance().update(sqObj);
						}
					}
					// With no mismatch handled, the second open row is kept and the first is
					// deleted.
					if(!stateMismatch) {
						stateObj.deleteRow(historyRow1);
						DataAccessUtil.getInstance().update(stateObj);
					}
				}
				}

			}
		}
	}

}
