/*
 * Builds the workstation query shown when a graph segment is drilled into. A wsType attribute
 * selects workstations of that computer group with a failed audit in the last seven days.
 * Otherwise a named criteria value selects workstations whose OS, department, site, region,
 * manufacturer or processor is unknown, and with neither, all workstations are selected. Every
 * branch also restricts SystemInfo.ISSERVER to the isServer flag read from the request or view
 * state.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Graph drill-down retriever; fetchAndCacheSelectQuery picks one of the three private query
 * builders and then adjusts its criteria and columns.
 */
public class WorkstationListViewControllerForGraph extends SDTableRetrieverAction{
    
    private static Logger logger = Logger.getLogger(WorkstationListViewControllerForGraph.class.getName());
    
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "Fetching select query called.");
        
        // Only the exact string "true" selects servers; any other or missing isServer value gives
        // false.
        Boolean isServerCheck = new Boolean(false);
        String isServer = (String)viewCtx.getRequest().getAttribute("isServer");
        if (isServer == null) {
            isServer = (String)viewCtx.getStateParameter("isServer");
        }
        
        if (isServer != null) {
            viewCtx.setStateParameter("isServer", isServer);
        }

        if("true".equals(isServer)){
            isServerCheck = new Boolean(true);
        }
        
        // Plural graph labels are mapped to the singular group names passed to
        // ComputerGroupAssigner. wsType is read only from the request, is not saved to state, and
        // this branch returns without site criteria or MAX aggregation.
        String wsType = (String)viewCtx.getRequest().getAttribute("wsType");
        if (wsType != null ) {
            if (wsType.equals("Desktops")) {
                wsType = "Desktop";
            } else if (wsType.equals("Laptops")) {
                wsType = "Laptop";
            }
            if(wsType == null) {
                wsType = "Desktop";
            }
            SelectQuery sq = getSelectQuery(wsType);
            
            // Keeps the group and audit criteria built by getSelectQuery(String) and ANDs the
            // ISSERVER test onto them.
            Criteria c = sq.getCriteria();
            if(c == null){
                c = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"),isServerCheck, QueryConstants.EQUAL);
            }else{
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
            }
            
            sq.setCriteria(c);
            return sq;
        }
        
        SelectQuery sql = null;
        // The request attribute wins over state; the chosen value is saved so paging keeps the
        // same drill-down.
        String criteria = (String)viewCtx.getRequest().getAttribute("criteria");
        if (criteria == null) {
            criteria = (String)viewCtx.getStateParameter("criteria");
        }
        if (criteria != null) {
            viewCtx.setStateParameter("criteria", criteria);
        }
        

        if (criteria != null) {
            // Each "NotKnown" case treats a null and, for several columns, the placeholder "-" as
            // unknown. The OR pair is built first and the ISSERVER test is ANDed onto it.
            if(criteria.equals("OSNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
                c = c.or(new Criteria(Column.getColumn("OsInfo", "OSNAME"), "-", QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                sql = getSelectQuery(c);
            }
            else if(criteria.equals("DepartmentNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), null, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                sql = getSelectQuery(c);
            }
            else if(criteria.equals("SiteNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                sql = getSelectQuery(c);
            }
            else if(criteria.equals("RegionNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("RegionDefinition", "REGIONID"), null, QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                sql = getSelectQuery(c);
            }
            else if(criteria.equals("ManufacturerNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("SystemInfo", "MANUFACTURER"), null, QueryConstants.EQUAL);
                c = c.or(new Criteria(Column.getColumn("SystemInfo", "MANUFACTURER"), "-", QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                sql = getSelectQuery(c);
            }
            else if(criteria.equals("ProcessorInfoNotKnown")) {
                Criteria c = new Criteria(Column.getColumn("ProcessorInfo", "WORKSTATIONID"), null, QueryConstants.EQUAL);
                c = c.or(new Criteria(Column.getColumn("ProcessorInfo", "CPUNAME"), "-", QueryConstants.EQUAL));
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
                // Processor criteria need the extra ProcessorInfo join, so they go through
                // getProcessorInfoSelectQuery instead of getSelectQuery.
                sql = getProcessorInfoSelectQuery(c);
            }

            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
            }
        }

        // Neither wsType nor a known criteria: the workstations (or servers) of every kind.
        if (sql == null) {
            sql = getSelectQuery(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
            if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, ServiceDeskUtil.getInstance().getUserId());
            }
        }

        // When the built query has a GROUP BY clause, its select columns are replaced with MAX
        // aggregates.
        if(sql.getGroupByClause() != null) {
            List colsList = sql.getSelectColumns();
            Iterator itr = colsList.iterator();
            while(itr.hasNext()) {
                Column c = (Column)itr.next();
                sql.removeSelectColumn(c);
                Column maxColumn = ServiceDeskUtil.getInstance().addMaxAggregateFunction(c);
                sql.addSelectColumn(maxColumn);
            }
        }
        
        return sql;
    }

    /**
     * Starts from the base query with no criteria and left-joins ProcessorInfo on WORKSTATIONID.
     * The left join keeps workstations lacking a ProcessorInfo row, which is what lets the null
     * test on ProcessorInfo.WORKSTATIONID match them.
     */
    private SelectQuery getProcessorInfoSelectQuery(Criteria criteria) throws Exception
    {
        logger.log(Level.INFO, "Before getting SelectQuery");
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria)null);
        
        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join processorInfoJoin = new Join("SystemInfo", "ProcessorInfo", workstationId, workstationId, Join.LEFT_JOIN);
        sq.addJoin(processorInfoJoin);

        sq.setCriteria(criteria);
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        return qry;
    }

    /**
     * setCriteria replaces the base query's criteria with the given one and does not combine the
     * two.
     */
    private SelectQuery getSelectQuery(Criteria criteria) throws Exception
    {
        logger.log(Level.INFO, "Before getting SelectQuery");
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery((Criteria)null);

        sq.setCriteria(criteria);
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        return qry;
    }
    
    /**
     * Inner-joins AuditHistory on WORKSTATIONID, so only workstations with audit rows appear. It
     * requires the edited "Workstation" component type and the computer-group id that
     * ComputerGroupAssigner maps wsType to.
     */
    private SelectQuery getSelectQuery(String wsType) throws Exception
    {
        logger.log(Level.INFO, "Before getting SelectQuery");
        Criteria crit = null;
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery(crit);

        String[] workstationId = new String[]{"WORKSTATIONID"};
        Join join_auditHistory = new Join("SystemInfo", "AuditHistory", workstationId, workstationId, Join.INNER_JOIN);
        sq.addJoin(join_auditHistory);

        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Workstation"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), ComputerGroupAssigner.getIdBasedOnComputerGroup(wsType), QueryConstants.EQUAL));

        // Failed audits within the last seven days
        Calendar cal = Calendar.getInstance();
        // The lenient Calendar normalises out-of-range days, so on day 3 of a month DATE becomes
        // -4 and rolls back into the prior month. The time of day is kept, so the cutoff is seven
        // days before now, compared against AUDITTIME as milliseconds.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - 7);
        long time = cal.getTimeInMillis();
        criteria=criteria.and(new Criteria(Column.getColumn("AuditHistory", "AUDITTIME"), new Long(time), QueryConstants.GREATER_THAN));
        criteria=criteria.and(new Criteria(Column.getColumn("AuditHistory", "AUDITSTATUS"), "FAILED", QueryConstants.EQUAL));

        sq.setCriteria(criteria);
        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);
        return qry;
    }
    /**
     * Uses the product name as the view title.
     */
    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }


}
