package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

/**
 * The notifications of requests: a new one keeps its recipients and, unless it is a draft, goes out
 * by mail; a user has one draft a request, and sending drops it.
 */
public class RequestNotificationListener extends NotificationListener {

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		super.afterDBEvent(event);
		if (event.getType() == EventType.ADD) {
			NotificationBean bean = (NotificationBean) event.new_beanobj;
			NotificationV3APIUtil.getInstance().saveRecipients("Notification", "Notification_Recipients", bean);
			NotificationTransientObject transientObject = NotificationV3APIUtil.getNotificationTransientObject(event.request);
			if (!bean.getIsDraft() && !transientObject.getSkipSendNotification()) {
				String contentType = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
				NotificationFactory.getInstance().sendMailNotification(bean.getEmailTOAsString(), bean.getSubject(), bean.getDescription(),
						bean.getEmailCCAsString(), bean.getEmailBCCAsString(), contentType, NotificationV3APIUtil.getInstance().getAttachmentFiles(bean));
			}
		}
	}

	/** Visible to the requester unless it says otherwise. */
	@Override
	protected void setVisibilityMode(NotificationBean notifyBean) throws Exception {
		if (notifyBean.isNull("is_public")) {
			notifyBean.setIsPublic(Boolean.TRUE);
		}
	}

	/** A new draft replaces the user's earlier draft of the request. */
	@Override
	protected void deleteExistingDraft(APIRequest apiRequest) throws Exception {
		NotificationBean bean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
		deleteDrafts(apiRequest.navigationInfo.getParentId(), apiRequest.userId, bean.getId());
	}

	/** Sending drops the user's draft of the request. */
	@Override
	protected void deleteDrafts(EntityEvent event, Long moduleID) throws Exception {
		deleteDrafts(moduleID, event.request.userId, event.new_beanobj.getId());
	}

	private static void deleteDrafts(Long requestId, Long userId, Long keep) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Notification", "WORKORDERID"), requestId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Notification", "SENDERID"), userId, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Notification", "ISDRAFT"), Boolean.TRUE, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), keep, QueryConstants.NOT_EQUAL)));
	}

	/** Marks whether it is a system notification, as the request's transient object says. */
	@Override
	protected void setIsSystemNotificationInInput(NotificationBean notifyBean) throws Exception {
		notifyBean.setIsSystemNotification(NotificationV3APIUtil.getNotificationTransientObject(com.calvodex.sdpod.v3api.APIContext.getAPIRequest())
				.getIsSystemNotification());
	}
}
