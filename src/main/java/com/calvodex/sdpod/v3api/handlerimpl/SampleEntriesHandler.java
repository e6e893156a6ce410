/*
 * Handles the sample-data load and remove convenience operations for web-client requests.
 * handleOperation runs a chain of guards: client origin, sample scheduler status, license and
 * portal checks, and the SAMPLE_DATA/SAMPLE_ENTRIES flag. A guard that fails returns a single
 * FAILED message. When the guards pass, the work is either queued as a one-time
 * COMMON_ACTIONS_JOB, when the job scheduler is running, or done inline through SampleEntriesUtil.
 * Each path returns an APIResult wrapping one EntityOrRelationshipResponse named after the
 * convenience operation.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SampleEntriesHandler extends DefaultEntityHandler{

	public SampleEntriesHandler(Entity entity) {
		super(entity);
	}
	private static final Logger LOGGER = Logger.getLogger(SampleEntriesHandler.class.getName());
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {


		boolean isFromWebClient = apiRequest.isFromWebClient();
		String operation = apiRequest.convenienceOperationName;	
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operation);
		EntityMessages em = new EntityMessages();
		
		// The status is read before the client check, so it is logged for every request, including
		// ones rejected just below.
		boolean isSampleJobSchedulerRunning = SampleEntriesUtil.getInstance().getSampleSchedulerStatus();
		LOGGER.log(Level.INFO,"isSampleJobSchedulerRunning:::"+isSampleJobSchedulerRunning);
		if(!isFromWebClient)
		{
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.operation.autherror");
			er.addMessages(em);
			return new APIResult(er);
		}
		if(isSampleJobSchedulerRunning)
		{
			em.addLocalizedMesasge(MessageType.FAILED, "sample.data.scheduler");
			er.addMessages(em);
			return new APIResult(er);
		}
		String licenseType = Wield.getInstance().getUserType();
		boolean isITPortal = MDHSettings.getInstance().isITHelpdesk();
		boolean isAdminDataAdded = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES","false"));
		// Because && binds tighter than ||, the request is rejected whenever licenseType is not
		// "T" and either isITPortal or isAdminDataAdded is false; a "T" license always passes this
		// check.
		if (!"T".equals(licenseType) && !isITPortal || (!"T".equals(licenseType) && !isAdminDataAdded)) { 
			em.addLocalizedMesasge(MessageType.FAILED, "sdp.common.operation.autherror");
			er.addMessages(em);
			return new APIResult(er);
		}
		Long loggedInUserId=apiRequest.userId;
		// This flag decides which direction is allowed: load requires it to be false, and remove
		// requires it to be true.
		boolean isSampleDataAdded = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SAMPLE_DATA", "SAMPLE_ENTRIES","false"));
		if("load".equals(operation) && apiRequest.operation.equals(EntityOperation.ADD))
		{
			if(isSampleDataAdded)
			{
				em.addLocalizedMesasge(MessageType.FAILED, "sample.data.add.error");
				er.addMessages(em);
				return new APIResult(er);		
			}		
			
			// With the scheduler running, the job JSON carries action, operation and user_id so
			// the COMMON_ACTIONS_JOB executor can do the work later; the reply only reports that
			// addition has started.
			if(JobScheduler.isJobSchedulerRunning()){
				JSONObject jobInputJson=new JSONObject();
				jobInputJson.put("action", "SAMPLE_ENTRIES");
				jobInputJson.put("operation", "ADD");
				jobInputJson.put("user_id",loggedInUserId);
				JobInput jobInput=new JobInput(jobInputJson);
				JobQueue.addOneTimeJobToQueue(jobInput,null, JobExecutorEnum.COMMON_ACTIONS_JOB);
				em.addLocalizedMesasge(MessageType.SUCCESS , "sample.data.addition.initialized");
			}
			else{
			// On the inline path the result's "status" field decides the message; any value other
			// than "SUCCESS" makes the failed_entities string the FAILED message key.
			JSONObject sampleData = SampleEntriesUtil.getInstance().addSampleData(loggedInUserId);
			String responseStatus = sampleData.getString("status");
			if("SUCCESS".equals(responseStatus))
				em.addLocalizedMesasge(MessageType.SUCCESS , "sdp.common.success");
			else
			{
				String failed_entities = sampleData.optString("failed_entities");
				em.addLocalizedMesasge(MessageType.FAILED, failed_entities);
			}
			}
			er.addMessages(em);
			return new APIResult(er);
		}
		else if("remove".equals(operation) && apiRequest.operation.equals(EntityOperation.DELETE))
		{
			if(!isSampleDataAdded)
			{
				em.addLocalizedMesasge(MessageType.FAILED, "sample.data.del.error");
				er.addMessages(em);
				return new APIResult(er);			
			}
			
			// This queues the same way as for load, with operation DELETE.
			if(JobScheduler.isJobSchedulerRunning()){
				JSONObject jobInputJson=new JSONObject();
				jobInputJson.put("action", "SAMPLE_ENTRIES");
				jobInputJson.put("operation", "DELETE");
				jobInputJson.put("user_id",loggedInUserId);
				JobInput jobInput=new JobInput(jobInputJson); 
				JobQueue.addOneTimeJobToQueue(jobInput,null, JobExecutorEnum.COMMON_ACTIONS_JOB);
			}
			
			else
				SampleEntriesUtil.getInstance().deleteSampleEntriesData(loggedInUserId);
	
			// This message is added on both the queued and the inline delete paths, so the reply
			// does not say whether deletion has finished.
			em.addLocalizedMesasge(MessageType.SUCCESS , "sample.data.deletion.initialized");

		}
		
		// Reached by the remove branch and by any operation matching neither branch; in the latter
		// case em carries no messages.
		er.addMessages(em);
		return new APIResult(er);
	}

}
