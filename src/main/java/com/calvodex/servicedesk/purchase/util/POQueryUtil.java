/*
 * Turns list-view filter keywords for purchase orders and purchase requests into query Criteria on
 * STATUSID, DATEREQUIRED, owner or technician, and association columns. Each status keyword is
 * matched exactly and looked up by its display name through getStatusID, which reads the POStatus
 * table. Date filters compare DATEREQUIRED against the current time in milliseconds. Some
 * purchase-request filters also add a left join to the caller's SelectQuery, so the returned
 * Criteria only works on that same query.
 */
package com.calvodex.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;

public class POQueryUtil
{
	/**
	 * Returns null for a null or unrecognised keyword, so callers must treat null as "no filter".
	 * Keyword matching is case-sensitive, and several keywords map to display names with a space,
	 * e.g. "PendingApproval" to "Pending Approval".
	 */
	public static Criteria getPOListViewCriteria(String status) throws Exception
    {
      Criteria criteria = null;
      if (status == null)
      {
        return null;
      }
      if (status.equals("PendingApproval"))
      {
        Long statusID = getStatusID("Pending Approval");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if ("Open".equals(status))
	   {
	     Long statusID = getStatusID("Open");
	     criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
	   }
      else if (status.equals("Approved"))
      {
        Long statusID = getStatusID("Approved");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Rejected"))
      {
        Long statusID = getStatusID("Rejected");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("PartiallyReceived"))
      {
        Long statusID = getStatusID("Partially Received");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Closed"))
      {
        Long statusID = getStatusID("Closed");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("InvoiceReceived"))
      {
        Long statusID = getStatusID("Invoice Received");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("PaymentDone"))
      {
        Long statusID = getStatusID("Payment Done");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Ordered"))
      {
        Long statusID = getStatusID("Ordered");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Canceled"))
      {
        Long statusID = getStatusID("Canceled");
        criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Received"))
      {
    	  Long statusID = getStatusID("Items Received");
    	  criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Overdue"))
      {
    	  // Overdue means one of the five statuses from getCriteria and a DATEREQUIRED strictly
    	  // before now. The status OR-group is ANDed as a whole with the date test.
    	  criteria = getCriteria();
    	  Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder", "DATEREQUIRED"),new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN);
    	  criteria = criteria.and(criteria1);
      }
      else if ( status.equals("PODueFor7days") )
      {
    	  Calendar cal = Calendar.getInstance();
    	  // Calendar is lenient by default, so a day past month end rolls over. For example, 28
    	  // January plus 7 gives day 35, which normalises to 4 February, and the current time of
    	  // day is kept.
    	  cal.set( Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 7 );
    	  long time = cal.getTimeInMillis();
    	  Long timeNow = System.currentTimeMillis();
    	  criteria = getCriteria();
    	  Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder", "DATEREQUIRED"),new Long(time), QueryConstants.LESS_THAN);
    	  // The window is now inclusive to now plus 7 days exclusive. Already overdue orders fall
    	  // outside it.
    	  criteria1 = criteria1.and( new Criteria( Column.getColumn("PurchaseOrder", "DATEREQUIRED"),timeNow, QueryConstants.GREATER_EQUAL ));
    	  criteria = criteria.and(criteria1);
      }
      else if ( status.equals("PODueFor30days") )
      {
    	  // Same window as the 7-day case, widened to 30 days through the same day-of-month
    	  // rollover.
    	  Calendar cal = Calendar.getInstance();
    	  cal.set( Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 30 );
    	  long day = cal.getTimeInMillis();
    	  Long timeNow = System.currentTimeMillis();
    	  criteria = getCriteria();
    	  Criteria criteria1 = new Criteria(Column.getColumn("PurchaseOrder", "DATEREQUIRED"),new Long(day), QueryConstants.LESS_THAN);
    	  criteria1 = criteria1.and( new Criteria( Column.getColumn("PurchaseOrder", "DATEREQUIRED"),timeNow, QueryConstants.GREATER_EQUAL ));
    	  criteria = criteria.and(criteria1);
      }
      else if ( status.equals("allMyActivePOs") )
      {
		 // Active means any status other than Canceled and Closed. It is a wider set than the five
		 // statuses getCriteria uses for the due-date filters.
		 criteria =  new Criteria( Column.getColumn("PurchaseOrder", "STATUSID"), new Long[]{getStatusID("Canceled"), getStatusID("Closed")}, QueryConstants.NOT_IN);
		 // Restricts to orders whose OWNERID equals the user ID that ServiceDeskUtil reports for
		 // the current session.
		 criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
      }
      else if ( status.equals("allActivePOs") )
      {
		 criteria =  new Criteria( Column.getColumn("PurchaseOrder", "STATUSID"), new Long[]{getStatusID("Canceled"), getStatusID("Closed")}, QueryConstants.NOT_IN);
      } 
      // Only the single-status branches produce one EQUAL test; the others combine several with
      // and/or.
      return criteria;
    }
	
	/**
	 * sq is changed only for the allMyActivePRs, allActivePRs and POCreatedactivePRs keywords,
	 * which add a PRPOAssociation left join. For those keywords sq must be non-null and rooted on
	 * PurchaseRequest, because the returned Criteria refers to PRPOAssociation columns.
	 */
	public static Criteria getPRListViewCriteria(SelectQuery sq, String status) throws Exception
    {
      Criteria criteria = null;
      if (status == null)
      {
        return null;
      }
      if (status.equals("PendingApproval"))
      {
        Long statusID = getStatusID("Pending Approval");
        criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if ("Open".equals(status))
	   {
	     Long statusID = getStatusID("Open");
	     criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
	   }
      else if (status.equals("Approved"))
      {
        Long statusID = getStatusID("Approved");
        criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Rejected"))
      {
        Long statusID = getStatusID("Rejected");
        criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Closed"))
      {
        Long statusID = getStatusID("Closed");
        criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
      }
      else if (status.equals("Canceled"))
    	{
          Long statusID = getStatusID("Canceled");
          criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), statusID, QueryConstants.EQUAL);
        }
      else if (status.equals("Overdue"))
      {
    	  // For requests, overdue covers only Open, Pending Approval and Approved, not the
    	  // purchase-order status set.
    	  criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), new Long[]{getStatusID("Open"),getStatusID("Pending Approval"),getStatusID("Approved")}, QueryConstants.IN);
    	  // Requiring DATEREQUIRED above 0 drops requests whose required date is 0 or negative
    	  // before the before-now test applies.
    	  Criteria criteria1 = new Criteria(Column.getColumn("PurchaseRequest", "DATEREQUIRED"),0L, QueryConstants.GREATER_THAN);
    	  Criteria criteria2 = criteria1.and(new Criteria(Column.getColumn("PurchaseRequest", "DATEREQUIRED"),new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN));
    	  criteria = criteria.and(criteria2);
      }
      else if ( status.equals("allMyActivePRs") )
      {
    	  // A left join keeps requests that have no PRPOAssociation row; their association columns
    	  // come back null.
    	  sq.addJoin(new Join("PurchaseRequest", "PRPOAssociation", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, Join.LEFT_JOIN));
    	  criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), new Long[]{getStatusID("Open"),getStatusID("Pending Approval"),getStatusID("Approved")}, QueryConstants.IN);
		 criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequest", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
		 // The null test on the joined REQUESTID keeps only requests without an association row,
		 // so requests already tied to an order drop out.
		 criteria = criteria.and(new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), null, QueryConstants.EQUAL));
      }
      else if ( status.equals("allActivePRs") )
      {
    	  sq.addJoin(new Join("PurchaseRequest", "PRPOAssociation", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, Join.LEFT_JOIN));
    	 criteria = new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), new Long[]{getStatusID("Open"),getStatusID("Pending Approval"),getStatusID("Approved")}, QueryConstants.IN);
		 criteria = criteria.and(new Criteria(Column.getColumn("PRPOAssociation", "REQUESTID"), null, QueryConstants.EQUAL));
      }
      else if ( status.equals("POCreatedactivePRs") )
      {
    	  sq.addJoin(new Join("PurchaseRequest", "PRPOAssociation", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, Join.LEFT_JOIN));
    	  // Pending Approval is left out here, so only Open and Approved requests with a linked
    	  // order match.
    	  Long[] pendingStatus = {getStatusID("Open"), getStatusID("Approved")};
    	  criteria =  new Criteria( Column.getColumn("PurchaseRequest", "STATUSID"), pendingStatus, QueryConstants.IN);
		 // A non-null PURCHASEORDERID on the joined row selects requests that do have an
		 // associated purchase order, the opposite of the two keywords above.
		 Criteria criteria1 = new Criteria(Column.getColumn("PRPOAssociation", "PURCHASEORDERID"), null, QueryConstants.NOT_EQUAL);
		 criteria = criteria.and(criteria1);
      }
      // Unknown keywords reach here with criteria still null.
      return criteria;
    }
	
	/**
	 * Builds a name-to-ID map from every POStatus row and returns the ID stored under the exact
	 * STATUSNAME given. It returns null when no row has that name, and any lookup failure surfaces
	 * as the thrown Exception.
	 */
	public static Long getStatusID(String statusName) throws Exception
    {
	  Hashtable<String,Long> statusTable = null;
      if (statusTable == null)
      {
    	  statusTable = new Hashtable<String,Long>(5);
        // A null Criteria fetches all POStatus rows, so each status name is available for lookup.
        DataObject dobj = DataAccessUtil.getInstance().get("POStatus", (Criteria)null);
        for (Iterator it = dobj.getRows("POStatus"); it.hasNext();)
        {
          Row srow = (Row)it.next();
          Long sId = (Long)srow.get("STATUSID");
          String sName = (String)srow.get("STATUSNAME");
          // If two rows share a STATUSNAME, the later row read overwrites the earlier ID.
          statusTable.put(sName, sId);
        }

      }
      // The null check on statusTable always passes at this point because the table was just
      // built.
      if ((statusTable != null) && (statusTable.containsKey(statusName))) {
        return statusTable.get(statusName);
      }
      return null;
    }
	
	/**
	 * Builds the "in progress" purchase-order status filter as an OR chain over five status names.
	 * It is shared by the overdue and due-soon filters.
	 */
	private static Criteria getCriteria() throws Exception
	{
		Criteria criteria = null;
		// The order only sets the nesting of the OR chain. For example, Approved becomes the base
		// test and the other four are ORed on one by one.
		String[] statusArr = { "Approved", "Partially Received", "Pending Approval", "Ordered", "Open"};
		for (int i=0;i<statusArr.length;i++)
		{
			Long statusId = getStatusID(statusArr[i]);
			// The first status starts the chain because there is no Criteria to OR onto yet.
			if ( criteria == null )
			{
				criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, QueryConstants.EQUAL);
			}
			else
			{
				criteria = criteria.or(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, QueryConstants.EQUAL));
			}
		}
		// Never null here, since the array is non-empty and the first pass always sets criteria.
		return criteria;
	}

}
