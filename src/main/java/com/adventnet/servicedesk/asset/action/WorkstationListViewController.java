/*
 * Builds the database query behind the workstation and server list view. Filters are read from
 * request attributes or parameters first and fall back to values saved in the view's state, and
 * whatever is found is written back to state so later requests on the same view keep the same
 * filters. The criteria come from one of three sources: a forwarded search, a column filter, or
 * the asset, domain and computer-group selectors. The base query itself comes from
 * AssetSelectQueryUtil and is then given extra joins, criteria, sort columns and MAX aggregates
 * before RelationalAPI's modified form is returned.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * List-view retriever whose fetchAndCacheSelectQuery produces the workstation query;
 * getSelectQuery, getCriteria and addWorkstationJoin are helpers it calls in that order.
 */
public class WorkstationListViewController extends SDTableRetrieverAction {

    private static Logger logger = Logger.getLogger(WorkstationListViewController.class.getName());

    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        logger.log(Level.INFO, "============================SSL Fetching select query called.");

        Criteria c  = null;
        
        // Resets the model's compiled COLUMN_OBJECTS entry to null before the query is rebuilt.
        viewCtx.getModel().addCompiledData("COLUMN_OBJECTS", null);
        
        String displayScannedWSAlone = (String) viewCtx.getRequest().getAttribute("displayScannedWSAlone");

        if (displayScannedWSAlone == null) {
            displayScannedWSAlone = (String)viewCtx.getStateParameter("displayScannedWSAlone");
        }
        String forwardedFrom = (String) viewCtx.getRequest().getAttribute("forwardedFrom");
        boolean search = false;
        if (forwardedFrom == null) {
            forwardedFrom = (String)viewCtx.getStateParameter("forwardedFrom");
        }
        // A forwarded search supplies the starting criteria and marks the request as a search,
        // which later selects fromListView=false and MAX aggregation.
        if(forwardedFrom!=null){
        	viewCtx.setStateParameter("forwardedFrom", forwardedFrom);
               c = AssetUtil.getSearchCriteria(forwardedFrom);
               search = true;
        }
        logger.log(Level.INFO,"forwarded from : {0}", forwardedFrom);
        // The request parameter wins, then the state key "SelectedWsType" (capital S), then a
        // request attribute; the value is saved under the capitalised key.
        String selectedWsType = viewCtx.getRequest().getParameter("selectedWsType");
        if (selectedWsType == null) {
            selectedWsType = (String) viewCtx.getStateParameter("SelectedWsType");
        }
        if (selectedWsType == null) {
        	selectedWsType = (String) viewCtx.getRequest().getAttribute("selectedWsType");
        }
        if (selectedWsType != null) {
            viewCtx.setStateParameter("SelectedWsType", selectedWsType);
        }
        String contextSearch = (String)viewCtx.getRequest().getAttribute("contextSearch");
        String filterColumn = null;
        String filterOperator = null;
        String filterValue = null;
        if (contextSearch != null) {
            filterColumn = (String)viewCtx.getRequest().getAttribute("FilterColumn");
            filterValue = (String)viewCtx.getRequest().getAttribute("FilterValue");
            filterOperator = (String)viewCtx.getRequest().getAttribute("FilterOperator");
        } else {
            contextSearch = (String)viewCtx.getStateParameter("contextSearch");
            if (contextSearch != null) {
                filterColumn = (String)viewCtx.getStateParameter("FilterColumn");
                filterOperator = (String)viewCtx.getStateParameter("FilterOperator");
                filterValue = (String)viewCtx.getStateParameter("FilterValue"); 
            }
        }
        // A context search replaces any criteria taken from forwardedFrom. If getCriteria failed
        // it returns null, and the group test then stands alone.
        if (contextSearch != null) {
            viewCtx.setStateParameter("contextSearch", contextSearch);
            viewCtx.setStateParameter("FilterColumn", filterColumn);
            viewCtx.setStateParameter("FilterOperator", filterOperator); 
            viewCtx.setStateParameter("FilterValue", filterValue);
            c = getCriteria(viewCtx.getRequest(), filterColumn, filterOperator, filterValue);
            // "0" means no computer group filter. Any other value must parse as a long, or
            // Long.valueOf throws NumberFormatException. A filter that could not be built leaves
            // the group alone.
            if (selectedWsType != null && !selectedWsType.equals("0")) {
               Criteria groupCriteria = new Criteria(Column.getColumn("ComponentDefinitionComputer", "COMPUTERGROUPID"), Long.valueOf(selectedWsType), QueryConstants.EQUAL);
               c = c == null ? groupCriteria : c.and(groupCriteria);
            }
            search = true;
        }
        // Without a search, criteria come from the workstation type and domain, ANDed with the
        // asset-type criteria when both exist; either may be null.
        if (!search) {
            String assetType = (String)viewCtx.getRequest().getAttribute("SelectedAssetType");
            String domainType = (String)viewCtx.getRequest().getAttribute("SelectedDomainType");
            if (assetType == null) {
                assetType = (String)viewCtx.getStateParameter("SelectedAssetType");
            }
            if (domainType == null) {
                domainType = (String)viewCtx.getStateParameter("SelectedDomainType");
            }
            if (assetType != null) {
                viewCtx.setStateParameter("SelectedAssetType", assetType);
            }
            if (domainType != null) {
                viewCtx.setStateParameter("SelectedDomainType", domainType);
            }
            c = AssetUtil.getCriteriaForWsType(selectedWsType, domainType);
            Criteria c1 = AssetUtil.getCriteriaForAssetType(assetType);
            if (c1 != null) {
                if (c != null) {
                    c = c.and(c1);
                } else {
                    c = c1;
                }
            }
        }

        String displayAll = (String)viewCtx.getRequest().getAttribute("displayAll");
        if (displayAll == null) {
            displayAll = (String)viewCtx.getStateParameter("displayAll");
        }
        // Any value of displayAll is saved as "true". While it is set, no ISSERVER test is added
        // and isServerCheck stays false.
        if (displayAll != null) {
            viewCtx.setStateParameter("displayAll", "true");
        }
        Boolean isServerCheck = Boolean.FALSE;
        if (displayAll == null) {
            String isServer = (String)viewCtx.getRequest().getAttribute("isServer");
            if (isServer == null) {
                isServer = (String)viewCtx.getStateParameter("isServer");
            }
            if (isServer == null) {
                isServer = viewCtx.getRequest().getParameter("isServer");
            }
            if (isServer != null) {
                viewCtx.setStateParameter("isServer", isServer);
            }

            if ("true".equals(isServer)) {
                isServerCheck = new Boolean(true);
            }


            // The ISSERVER test is skipped for forwarded searches, so a forwarded search with null
            // criteria stays unfiltered here.
            if (c == null) {
                if (forwardedFrom == null) {
                    c = new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL);
                }
            } else if (forwardedFrom == null) {
                c = c.and(new Criteria(Column.getColumn("SystemInfo", "ISSERVER"), isServerCheck, QueryConstants.EQUAL));
            }
        }

        Long ciTypeID = null;

        // A non-numeric ciTypeId throws NumberFormatException. The attribute is rewritten from the
        // parsed Long, so "007" becomes "7".
        if(viewCtx.getRequest().getParameter("ciTypeId") != null) {
            ciTypeID = new Long(viewCtx.getRequest().getParameter("ciTypeId"));
            viewCtx.getRequest().setAttribute("ciTypeId", ciTypeID.toString());
        }

        // With no ciTypeId given, the Server or Workstation CI type is used depending on
        // isServerCheck, so ciTypeID is non-null from here on unless getCITypeId returns null, in
        // which case toString throws.
        if (ciTypeID == null) {
            if(isServerCheck) {
                ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Server"));
            }
            else {
                ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Workstation"));
            }
            viewCtx.getRequest().setAttribute("ciTypeId", ciTypeID.toString());
        }

        SelectQuery sql = null;
        // Re-read here because the earlier assetType was local to the non-search branch. Asset
        // types "2" and "3" are treated as searches, which switches off fromListView and turns on
        // MAX aggregation below.
        String assetType = (String)viewCtx.getRequest().getAttribute("SelectedAssetType");
        if(assetType == null) {
            assetType = (String)viewCtx.getStateParameter("SelectedAssetType");
        }
        if (assetType != null && (assetType.equals("2") || assetType.equals("3"))) {
            search = true;
        }
        if (search) {
            sql = getSelectQuery(c, false, contextSearch, filterColumn, ciTypeID);
        } else {
            sql= getSelectQuery(c, true, contextSearch, filterColumn, ciTypeID);
        }

        // Type "9" inner-joins Resources_OtherAppsMap on RESOURCEID, keeping only resources with a
        // mapping row; type "10" left-joins it, keeping all resources.
        if ("9".equals(assetType) || "10".equals(assetType)) {
            String[] baseCol = { "RESOURCEID" };
            String[] refCol = { "RESOURCEID" };
            int joinType = "9".equals(assetType) ? Join.INNER_JOIN : Join.LEFT_JOIN;
            Join join = new Join("Resources", "Resources_OtherAppsMap", baseCol, refCol, joinType);
            sql.addJoin(join);
            logger.log(Level.INFO, "DC join added");
        }
        
        // Inner-joins LastAuditInfo on WORKSTATIONID, dropping workstations without such a row,
        // and ANDs a not-equal-to-null test on LAST_SUCCESS_AUDITID onto the existing criteria, or
        // sets that test alone when there are none.
        if (displayScannedWSAlone != null) {
        	viewCtx.setStateParameter("displayScannedWSAlone", displayScannedWSAlone);
        	Criteria cri = sql.getCriteria();
    		
    		String[] baseCol = { "WORKSTATIONID" };
        	Join join = new Join("SystemInfo", "LastAuditInfo", baseCol, baseCol, Join.INNER_JOIN);
        	sql.addJoin(join);
        	
        	if (cri != null) {
            	Criteria criteria = new Criteria(new Column ("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.NOT_EQUAL);
            	sql.setCriteria(cri.and(criteria));
			}else {
            	Criteria criteria = new Criteria(new Column ("LastAuditInfo", "LAST_SUCCESS_AUDITID"), null, QueryConstants.NOT_EQUAL);
            	sql.setCriteria(criteria);
			}
        }
		
		sql.getCriteria();

        // For searches, the select columns of the modified query are rewritten into their
        // MAX-aggregated form through ServiceDeskUtil.
        if(search) {
            sql = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sql);
            
            List colsList = sql.getSelectColumns();
            Iterator itr = colsList.iterator();
            while(itr.hasNext()) {
                Column col = (Column)itr.next();
                sql.removeSelectColumn(col);
                Column maxColumn = ServiceDeskUtil.getInstance().addMaxAggregateFunction(col);
                sql.addSelectColumn(maxColumn);
            }
        }

        // Every path ends with RelationalAPI's modified form of the query.
        sql = (SelectQuery)RelationalAPI.getInstance().getModifiedQuery(sql);
        return sql;
    }
    
    /**
     * Wraps AssetUtil.getCriteria and returns null when it throws, after logging and adding a
     * failure message to the request; a number-format problem passes false as the last argument,
     * and any other exception passes true.
     */
    private Criteria getCriteria(HttpServletRequest request, String column, String operator, String value) {
        Criteria c = null;
        try {
            c = AssetUtil.getCriteria(column, operator, value);
        } catch(NumberFormatException nume) {
            String message = "Improper numeric value provided to filter column.";
            logger.log(Level.SEVERE, message, nume);
            ServiceDeskUtil.addFailureMessage(request, message, false); 
        } catch (Exception e) {
            String message = "A runtime error occurred while filtering data.";
            logger.log(Level.SEVERE, message, e);
            ServiceDeskUtil.addFailureMessage(request, message, true); 
        }
        return c;
    }
    
    /**
     * Builds the base query for the criteria, takes its modified form, adds site criteria for
     * restricted users and, for context searches, the extra filter-table joins. When ciTypeID is
     * set, the sort columns of sq are cleared and replaced by MAX(CI.CINAME), aliased CINAME on
     * table alias CI.
     */
    private SelectQuery getSelectQuery(Criteria c, boolean fromListView, String contextSearch, String filterColumn, Long ciTypeID) throws Exception
    {
        logger.log(Level.INFO, "Before getting SelectQuery");
        SelectQuery sq = AssetSelectQueryUtil.getInstance().getSelectQuery(c,fromListView, ciTypeID, null);

        SelectQuery qry = (SelectQuery) RelationalAPI.getInstance().getModifiedQuery(sq);

        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(qry, null, ServiceDeskUtil.getInstance().getUserId());
        }
        if (contextSearch != null) {
            // Called from fetchAndCacheSelectQuery, a non-null contextSearch always comes with
            // search=true, so fromListView is false here.
            addWorkstationJoin(qry, fromListView, filterColumn);
        }
        
        if (ciTypeID != null) {
            List sortCOlList = sq.getSortColumns();
            Iterator sortColItr = sortCOlList.iterator();
            while(sortColItr.hasNext()) {
                SortColumn sortCol = (SortColumn)sortColItr.next();
                sq.removeSortColumn(sortCol);
            }
            Column cc = new Column("CI","CINAME");
            cc = cc.maximum();
            cc.setColumnAlias("CINAME");
            cc.setColumnName("CINAME");
            cc.setTableAlias("CI");

            sq.addSortColumn(new SortColumn(cc, true));
        }
        
        return qry;
    }

    public String getTitle(ViewContext vc) {
        return SDDataManager.getInstance().getProductName();
    }
    
    /**
     * Left-joins HardDiskInfo and/or DriveInfo to SystemInfo on WORKSTATIONID when the filter
     * column's text contains those table names, so filters on those tables have a source. For
     * example, filterColumn "HardDiskInfo.MODEL" adds one join; list-view queries or a null column
     * add none.
     */
    private void addWorkstationJoin(SelectQuery sqImpl, boolean fromListView, String filterColumn) throws Exception {
        String baseTable = "SystemInfo";
        
        ArrayList tablesList = new ArrayList<String>();
        if (!fromListView) {
            if(filterColumn != null) {
                if(filterColumn.indexOf("HardDiskInfo") != -1){
                    tablesList.add("HardDiskInfo");
                }
                if(filterColumn.indexOf("DriveInfo") != -1){
                    tablesList.add("DriveInfo");
                }
            }
        }
        String[] baseTableColumns1 = new String[]{"WORKSTATIONID"};
        for (int i=0;i<tablesList.size();i++){
            sqImpl.addJoin(new Join(baseTable, tablesList.get(i).toString(), baseTableColumns1, baseTableColumns1, Join.LEFT_JOIN));
        }
    }
    
    
}
