/*
 * Checks requests on approval clarifications and their replies against the state of the
 * multi-level approval they belong to. Plain create and update requests go through validate. It
 * first runs the comment checks of CommentValidator, then enforces current-level, status, count
 * and user limits, and finally hands off to the MLAModuleValidator found in
 * MultiLevelApprovalUtil.allInstances under the approval_module transient value. Resolve, reopen
 * and approver-listing actions skip the parent's pre-processing and go through
 * validateApprovalClarificationActions instead. Both paths read the approval_id,
 * approval_module_id and approval_module transient values, so these must be set on the request
 * before either runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.CommentBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalClarificationValidator extends CommentValidator {
    public ApprovalClarificationValidator(Entity entity) {
        super(entity);
    }
    /**
     * Routes the three clarification convenience actions to validateApprovalClarificationActions
     * instead of the inherited comment pre-processing. Any other request, including one with no
     * convenience operation, takes the parent path unchanged.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        String convenienceOperation = apiRequest.convenienceOperationName;

        if(convenienceOperation != null && (convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending") || convenienceOperation.equals("get_approvers_having_clarifications")) ){
            validateApprovalClarificationActions( apiRequest.entityId , apiRequest , convenienceOperation);
        }
        else{
            super.validateAndPreProcess(oldBean, newBean);
        }
    }
    /**
     * A failed parent validation is passed straight back as false. Every failed check of its own
     * throws SDPAPIException instead of returning false, so this method only returns true once it
     * gets past the parent.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValidated = super.validate(diff, currentBean, apiRequest);
        if (!isValidated) return isValidated;

        // With basic validation skipped, neither the approval checks nor the module validator run.
        if (apiRequest.requestPolicy.skipBasicValidation) return true;

        // These come from the request's transient store, so an earlier step must have placed them
        // there; level_id is used only for the clarification count on add.
        Long approvalLevelId = (Long)apiRequest.getTransientValue("level_id");
        Long approvalId = (Long)apiRequest.getTransientValue("approval_id");
        Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
        String module = (String)apiRequest.getTransientValue("approval_module");

        // Loads the approval and its level, then rejects the request unless that level is the
        // current level for the module record.
        JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);
        JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");

        boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel( apiRequest,moduleId, levelJSON.getLong("id"), module, false);
        if(!isCurrentLevel) throw new SDPAPIException("api.approval.clarification.current.level.notmatched",4301,"approval_level");

        Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
        Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");

        // The module name selects the module validator that handles the users checks on add and
        // the final module-specific rules.
        MLAModuleValidator mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");

        // For add or update, both the level and the approval must be pending clarification or
        // pending. Other operations skip these status checks and go straight to the module
        // validator.
        if(apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE){
            ArrayList<Long> allowedStatus = new ArrayList<>();
            allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
            allowedStatus.add(MultiLevelApprovalUtil.pending);

            validateApprovalORLevelStatus(levelStatus,allowedStatus);
            validateApprovalORLevelStatus(approvalStatus,allowedStatus);

            if(apiRequest.operation == EntityOperation.ADD){
                // Caps the combined number of clarifications and replies on the level. The check
                // is greater-or-equal, so with a maximum of 5, a level already holding 5 rejects
                // the add.
                int max_allowed_count =  MLAModuleValidator.getInstance().getMaxAllowedApprovalClarification();
                int clarification_and_reply_count =  MultiLevelApprovalUtil.getInstance().getClarificationsAndRepliesCountForLevel(module, moduleId, approvalLevelId,apiRequest);
                if(clarification_and_reply_count >= max_allowed_count ){
                    throw new SDPAPIException("api.max.approval.clarification.error",max_allowed_count,4301,"approval_clarification");
                }

                // A reply to an existing clarification. Anything else on add is treated as a new
                // clarification addressed to users.
                if(apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("reply") ){
                    // Uses the reply_count of a parent comment bean already stored on the request
                    // if there is one. Otherwise it asks MultiLevelApprovalUtil for the reply
                    // count of the entity.
                    int reply_count = apiRequest.getTransientValue("parentCommentBean") != null ? ((CommentBean)apiRequest.getTransientValue("parentCommentBean")).optInt("reply_count"):MultiLevelApprovalUtil.getInstance().getReplyCount(apiRequest.entityId,apiRequest);
                    // The first reply (count 0) is allowed only while both the level and the
                    // approval are pending clarification. Later replies only need the
                    // pending-or-pending-clarification status checked above.
                    if(reply_count == 0 && (!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification) || !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))){
                        throw new SDPAPIException("api.approval.claification.action.approval.status.error", 4301);
                    }

                    // Same greater-or-equal rule as the clarification cap: with a maximum of 3, a
                    // reply is refused once reply_count is already 3.
                    int max_allowed_replies =  MLAModuleValidator.getInstance().getMaxAllowedClarificationReplies();
                    if(reply_count >= max_allowed_replies){
                        throw new SDPAPIException("api.max.approval.clarification.reply.error",max_allowed_replies,4301,"approval_clarification");
                    }
                }
                else{
                    // A new clarification must name at least one user; a missing or empty users
                    // array fails with 4012 on users.
                    JSONArray users = currentBean.optJSONArray("users");
                    if(users == null || users.length() == 0) throw new SDPAPIException(4012,"users");
                    // Any user the module validator reports as not allowed rejects the whole
                    // request, and the error lists those user IDs.
                    ArrayList<Long> not_allowed_users = mlaModuleValidator.getNotAllowedUsers(users,apiRequest);
                    if(not_allowed_users != null && not_allowed_users.size() >= 1)
                        throw new SDPAPIException("api.approval.clarification.users.error",not_allowed_users.toString(),4301,"users");

                    // The user count may equal the module maximum but not exceed it.
                    int maxAllowedUsers = mlaModuleValidator.getMaxAllowedUsersForClarification();
                    if(users.length() > maxAllowedUsers ) throw new SDPAPIException("api.approval.clarification.users.length.error",maxAllowedUsers,4301,"users");
                }
            }
            else if(apiRequest.operation == EntityOperation.UPDATE){
                // An update must change content and leave it non-empty. A diff without content is
                // refused even if other fields changed.
                if(!diff.containsKey("content") || currentBean.getString("content").equals("")) throw new SDPAPIException(4012, "content");

                // A clarification (no parent) can be edited only while the stored old bean shows
                // no replies. A reply can be edited only if it is its clarification's current
                // reply.
                boolean is_clarification = isClarification(apiRequest.entityId, apiRequest);
                if(is_clarification){
                    int reply_count =  apiRequest.authInfo.oldBean.optInt("reply_count");
                    if(reply_count >0 )
                        throw new SDPAPIException("api.approval.clarification.update.error",4301);
                } else{
                    if(!isCurrentReply(apiRequest))
                     throw new SDPAPIException("api.approval.clarification.reply.current.reply.notmatched",4301);
                }

               // Resolution state, the linked approval and the addressed users cannot change
               // through a plain update; resolution changes go through the mark_as_resolved and
               // mark_as_pending actions.
               if(diff.containsKey("is_resolved") || diff.containsKey("approval") || diff.containsKey("users"))
                   throw new SDPAPIException("api.approval.clarification.update.field.error","is_resolved ,approval and users",4301,"approval_clarification");
            }

        }

        // Module-specific rules run last, only after every shared check above has passed.
        mlaModuleValidator.validateApprovalClarification(diff, currentBean, apiRequest);

        return true;
    }
    /**
     * For resolve and reopen, confirms three things: the target is a top-level clarification, the
     * action flips its is_resolved flag, and its approval level is current and in a fitting
     * status. Every call then delegates to the module validator, including
     * get_approvers_having_clarifications.
     */
    private void validateApprovalClarificationActions(Long entityId, APIRequest apiRequest,String convenienceOperation) throws Exception {
        if(convenienceOperation.equals("mark_as_resolved") || convenienceOperation.equals("mark_as_pending")){
            Long approvalId = (Long)apiRequest.getTransientValue("approval_id");
            Long moduleId = (Long)apiRequest.getTransientValue("approval_module_id");
            String module = (String)apiRequest.getTransientValue("approval_module");

            // Replies are rejected with 4001 on id. is_resolved is then read from the old bean on
            // the request's auth info, so that bean must already be loaded.
            validateIsClarificationParent(entityId,apiRequest);
            EntityBeanObject commentBean = apiRequest.authInfo.oldBean ;
            boolean is_resolved = commentBean.getBoolean("is_resolved");

            // Resolving a resolved clarification or reopening a pending one is refused, so each
            // action must change the flag.
            if(is_resolved && convenienceOperation.equals("mark_as_resolved")) throw new SDPAPIException("api.approval.clarification.resolved",4301);
            if(!is_resolved && convenienceOperation.equals("mark_as_pending")) throw new SDPAPIException("api.approval.clarification.pending",4301);

            JSONObject approvalJSON = MultiLevelApprovalUtil.getInstance().getApprovalJSONFromAPIRequest(apiRequest, approvalId);
            JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");

            boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel( apiRequest,moduleId, levelJSON.getLong("id"), module, false);
            if(!isCurrentLevel) throw new SDPAPIException("api.approval.clarification.current.level.notmatched",4301,"approval_level");

            Long levelStatus = levelJSON.getJSONObject("status").getLong("id");
            Long approvalStatus = approvalJSON.getJSONObject("status").getLong("id");
            // Stores the level JSON as the approval_level transient value for later steps of this
            // request.
            apiRequest.setTransientValue("approval_level",levelJSON);

            // Resolving requires both the level and the approval to be pending clarification,
            // while reopening accepts pending or pending clarification for each.
            if(convenienceOperation.equals("mark_as_resolved")){
                if(!levelStatus.equals(MultiLevelApprovalUtil.pending_clarification) || !approvalStatus.equals(MultiLevelApprovalUtil.pending_clarification))
                    throw new SDPAPIException("api.approval.claification.action.approval.status.error", 4301);
            }
            else if(convenienceOperation.equals("mark_as_pending")){
                ArrayList<Long> allowedStatus = new ArrayList<>();
                allowedStatus.add(MultiLevelApprovalUtil.pending_clarification);
                allowedStatus.add(MultiLevelApprovalUtil.pending);

                validateApprovalORLevelStatus(levelStatus,allowedStatus);
                validateApprovalORLevelStatus(approvalStatus,allowedStatus);
            }
        }

        // The module is read again here because get_approvers_having_clarifications never enters
        // the block above.
        String module = (String)apiRequest.getTransientValue("approval_module");
        MLAModuleValidator  mlaModuleValidator = (MLAModuleValidator) MultiLevelApprovalUtil.allInstances.get(module).get("approval_validator");
        mlaModuleValidator.validateApprovalClarificationActions(entityId,apiRequest,convenienceOperation);
    }
    /**
     * Throws 4001 on id when the entity has a parent, that is, when it is a reply.
     */
    private void validateIsClarificationParent(Long entityId,APIRequest apiRequest) throws Exception{
        if(!isClarification(entityId,apiRequest)){
            throw new SDPAPIException(4001,"id");
        }

    }
    /**
     * On update, reuses the old bean from the auth info if one is there; otherwise it loads the
     * entity as an approval_clarification bean. Either way, an entity counts as a clarification
     * exactly when its parent ID is null.
     */
    private boolean isClarification(Long entityId,APIRequest apiRequest) throws Exception{
            CommentBean commentBean = null;
            if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.authInfo != null && apiRequest.authInfo.oldBean!= null){
                commentBean  = (CommentBean) (Object) apiRequest.authInfo.oldBean;
            }
            else{
                commentBean = (CommentBean) (Object) SDPAPIUtil.getEntityBeanObject("approval_clarification",entityId);
            }

            return commentBean.getParentID() == null ;
    }
    /**
     * Throws 4301 when the status ID is not in the allowed list; it serves both level and approval
     * statuses.
     */
    private void validateApprovalORLevelStatus(Long levelStatus , ArrayList<Long> allowedStatus) throws Exception {
        if(!allowedStatus.contains(levelStatus)){
            throw new SDPAPIException("api.approval.clarification.approval.level.status.error", 4301);
        }
    }
   /**
    * Loads the edited entity as a comment and takes its parent clarification. Returns true only
    * when the entity ID equals that clarification's current reply as reported by
    * MultiLevelApprovalUtil.
    */
   private boolean isCurrentReply (APIRequest apiRequest) throws  Exception{
        CommentBean commentBean =(CommentBean) (Object) SDPAPIUtil.getEntityBeanObject("comment",apiRequest.entityId);
        Long clarificationId = commentBean.getParentID();
        Long currentReplyId=  MultiLevelApprovalUtil.getInstance().getCurrentReply(clarificationId,apiRequest);
       return  apiRequest.entityId.equals(currentReplyId);
   }
}
