/*
 * Extends the default entity handling for schedulers in two ways. On add and edit, the data object
 * built by the parent gets generated values filled in and is then passed to
 * SchedulerUtil.addScheduleHandler with the request and entity. handleOperation intercepts two
 * convenience operations: schedule_action_put suspends or resumes a schedule by schedule_id, and
 * schedule_action_get fetches history or upcoming occurrences for an id. Every other request goes
 * to the parent. Results and failures are reported as localized messages on a response named
 * "scheduler".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SchedulerUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SchedulerHandler extends DefaultEntityHandler {
    private static Logger logger = Logger.getLogger(SchedulerHandler.class.getName());

    public SchedulerHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO,"convertToDO starts");
        DataObject superDO = super.convertToDO(apiRequest);
        // Generated values are filled before addScheduleHandler runs, so the object it receives
        // already holds them.
        superDO = DataAccessUtil.getInstance().fillGeneratedValues(superDO);
        SchedulerUtil.getInstance().addScheduleHandler(superDO, apiRequest, entity);
        return superDO;
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        logger.log(Level.INFO,"updateDOForEdit starts");
        super.updateDOForEdit(apiRequest, dObj);
        dObj = DataAccessUtil.getInstance().fillGeneratedValues(dObj);
        // org.json's getJSONObject throws when the key is absent, and the argument is evaluated
        // even when FINE logging is off, so edits through this handler need a "scheduler" object
        // in the input.
        logger.log(Level.FINE, "updateDOForEdit :: apiRequest.inputData.getInputJSON().getJSONObject(scheduler) : {0}", apiRequest.inputData.getInputJSON().getJSONObject("scheduler"));
        SchedulerUtil.getInstance().addScheduleHandler(dObj, apiRequest, entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        logger.log(Level.INFO, "handleoperation in schedulerhandler");
        ArrayList convenienceOpList = new ArrayList();
        convenienceOpList.add("schedule_action_put");
        convenienceOpList.add("schedule_action_get");
        EntityMessages entityMessage = new EntityMessages();
        APIResult result = null;
        Long moduleID = apiRequest.entityId;
        String convenienceOperationName = apiRequest.convenienceOperationName;
        // This is the default key for the outer catch; each branch overwrites it before throwing,
        // so the catch reports the most specific key set on the way to the failure.
        String errorMsgKey = "sdp.api.internalerror";
        EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("scheduler");
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        // Only these two names are handled here; anything else goes to the parent at the bottom.
        if (convenienceOpList.contains(convenienceOperationName)) {
            try {
                if ("schedule_action_put".equals(convenienceOperationName)) {
                    Long scheduleID = null;
                    String operation = "";
                    // A missing schedule_id or operation only records a FAILED message; the method
                    // keeps going, and the operation checks below decide what else is added.
                    if (inputJSON.has("schedule_id")) {
                        scheduleID = inputJSON.getLong("schedule_id");
                    } else {
                        logger.log(Level.SEVERE, "Schedule ID not provided");
                        errorMsgKey = "common.scheduler.error.scheduleid";
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    }
                    if (inputJSON.has("operation")) {
                        operation = inputJSON.getString("operation");
                    } else {
                        logger.log(Level.SEVERE, "operation value not provided");
                        errorMsgKey = "common.scheduler.error.operation";
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    }

                    // SchedulerUtil returns "success" for a matched schedule; any other string is
                    // reported as an invalid schedule id rather than thrown.
                    if ("suspend".equals(operation)) {
                        try {
                            String responseString = SchedulerUtil.getInstance().suspendPMTask(scheduleID);
                            if ("success".equals(responseString)) {
                                entityMessage.addLocalizedSuccessMessage("common.scheduler.suspend");
                            } else {
                                logger.log(Level.SEVERE, "Invalid Schedule ID provided");
                                errorMsgKey = "common.scheduler.invalid.scheduleid";
                                entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occured while suspending task", ex);
                            errorMsgKey = "common.scheduler.error.suspend";
                            // The exception is rethrown wrapped, so the outer catch adds the
                            // suspend-specific message key set on the previous line.
                            throw new Exception(ex);
                        }
                    } else if ("resume".equals(operation)) {
                        try {
                            String responseString = SchedulerUtil.getInstance().ResumePMTask(scheduleID);
                            if ("success".equals(responseString)) {
                                entityMessage.addLocalizedSuccessMessage("common.scheduler.resume");
                            } else {
                                logger.log(Level.SEVERE, "Invalid Schedule ID provided");
                                errorMsgKey = "common.scheduler.invalid.scheduleid";
                                entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occured while resuming task", ex);
                            errorMsgKey = "common.scheduler.error.resume";
                            // This follows the same pattern as suspend, with the resume error key.
                            throw new Exception(ex);
                        }

                    } else {
                        // An operation other than suspend or resume ends up here, including the
                        // empty default used when none was given.
                        logger.log(Level.SEVERE, "Invalid operation provided");
                        errorMsgKey = "common.scheduler.invalid.operation";
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    }
                } else if ("schedule_action_get".equals(convenienceOperationName)) {
                    Long ID = null;
                    // The defaults are ascending sort and ten occurrences; for example,
                    // {"id":5,"operation":"schedule_details"} leads to getFutureScheduleList(5,
                    // 10).
                    String sortOrder = "asc";
                    String operation = "";
                    String entity = "";
                    int occurrencesInt = 10;
                    if (inputJSON.has("sort_order")) {
                        sortOrder = inputJSON.getString("sort_order");
                    }
                    if (inputJSON.has("id")) {
                        ID = inputJSON.getLong("id");
                        if (inputJSON.has("operation")) {
                            operation = inputJSON.getString("operation");
                        } else {
                            logger.log(Level.SEVERE, "operation value not provided");
                            errorMsgKey = "common.scheduler.error.operation";
                            entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        }
                        // An entity key holding an empty string is rejected for every operation,
                        // but an absent key is rejected only for history; schedule_details does
                        // not read it.
                        if (inputJSON.has("entity")) {
                            if (!inputJSON.getString("entity").isEmpty()) {
                                entity = inputJSON.getString("entity");
                            } else {
                                logger.log(Level.SEVERE, "entity value not provided");
                                errorMsgKey = "common.scheduler.error.entity";
                                entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                            }
                        } else if ("history".equals(operation)) {
                            logger.log(Level.SEVERE, "entity value not provided");
                            errorMsgKey = "common.scheduler.error.entity";
                            entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        }
                        // The validation messages above do not stop this block; it runs with
                        // whatever operation and entity were read.
                        try {
                            if ("history".equals(operation)) {
                                response.setData(SchedulerUtil.getInstance().getHistoryForEntity(ID, sortOrder, entity));
                            } else if ("schedule_details".equals(operation)) {
                                if (inputJSON.has("occurrences")) {
                                    occurrencesInt = inputJSON.getInt("occurrences");
                                }
                                // Both fetches put their results directly into the response data,
                                // and the messages are attached alongside at the end.
                                response.setData(SchedulerUtil.getInstance().getFutureScheduleList(ID, occurrencesInt));
                            } else {
                                logger.log(Level.SEVERE, "invalid operation provided");
                                errorMsgKey = "common.scheduler.invalid.operation";
                                entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                            }
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "Exception occurred while fetching schedule history", ex);
                            // This key is used for a failure in either the history fetch or the
                            // schedule_details fetch.
                            errorMsgKey = "common.scheduler.error.history";
                            throw new Exception(ex);
                        }
                    } else {
                        logger.log(Level.SEVERE, "entity id not provided");
                        errorMsgKey = "common.scheduler.error.entityid";
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    }
                } else {
                    logger.log(Level.SEVERE, "Invalid convenience name provided");
                    errorMsgKey = "common.scheduler.invalid.conveniencename";
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                }
                // The messages are attached on normal completion too, so a reply carries the
                // success or validation messages gathered above.
                response.addMessages(entityMessage);
            } catch (Exception e) {
                if (e instanceof SDPAPIException) {
                    int errorCode = ((SDPAPIException) e).getErrorCode();
                    // An SDPAPIException with code 4001 or 4002 is reported through addFailure
                    // with the exception itself; any other code, or any other exception type, gets
                    // the message for errorMsgKey and is logged.
                    if (4002 == errorCode || 4001 == errorCode) {
                        entityMessage.addFailure(e);
                    } else {
                        entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                        logger.log(Level.SEVERE, "Exception occurred", e);
                    }
                } else {
                    entityMessage.addLocalizedMesasge(MessageType.FAILED, errorMsgKey);
                    logger.log(Level.SEVERE, "Exception occurred", e);
                }
                response.addMessages(entityMessage);
            }
        } else {

            
            return super.handleOperation(apiRequest);
        }
        // Exceptions raised inside the try block become FAILED messages in this result rather than
        // propagating.
        return new APIResult(response);
    }

}
