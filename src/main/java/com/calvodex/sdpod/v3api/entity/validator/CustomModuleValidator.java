/*
 * Validates create and update requests for custom modules on top of the generic module checks in
 * the parent validator. doFieldValidation runs only after the parent's validation succeeds. It
 * then checks, in order: name and path clashes on add, edits to suspended or published modules,
 * unpublishing of mapped sub modules, the sub_entities rules and counts for each entity type, and
 * the first layout's fields, sections and primary field. preProcess fills a default status, clears
 * permission for sub entity and sub form types, and blocks publishing without layouts or
 * permission. Each rejection is an SDPAPIException with code 4001, and both methods may change
 * currentBean in place.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SubEntityBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.LayoutSection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both methods upper-case the bean's entity_type and pass it to CustomEntityType.valueOf, so it
 * must match one of those constants or valueOf throws IllegalArgumentException.
 */
public class CustomModuleValidator extends ModuleValidator {

    public CustomModuleValidator(Entity entity) {
        super(entity);
    }

    public String getPrefixForCategory() {
        return "cm";
    }


    /**
     * Returns the parent's result unchanged. The custom checks run only when that result is true,
     * and they signal failure by throwing rather than by returning false. A null diff skips every
     * check that depends on the change set.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);
        // Collects the names of sub_entities entries that resolve to sub forms. The section loop
        // later toggles these names against section referrers, and any name left over causes a
        // rejection.
        List<String> subFormNames = new ArrayList<>();
        if (isValid) {
            Entity existingEntity = null;
            // On add, the name without its first three characters must not belong to an existing
            // entity; for example, a 12-character name is looked up by its last 9 characters.
            if(apiRequest.operation.equals(EntityOperation.ADD) && currentBean.has("name")){
                existingEntity = Entity.getByName(currentBean.getString("name").substring(3));
                if(existingEntity != null){
                    throw new SDPAPIException("sdp.admin.udf.default.name.invalid.msg", 4001, "name");
                }
            }
            // Likewise, the plural API name, minus its first three characters and with a leading
            // slash, must not already be an entity path.
            if(apiRequest.operation.equals(EntityOperation.ADD) && currentBean.has("api_plural_name")){
                existingEntity = Entity.getByPath("/"+currentBean.getString("api_plural_name").substring(3));
                if(existingEntity != null){
                    throw new SDPAPIException("sdp.admin.udf.default.name.invalid.msg", 4001, "api_plural_name");
                }
            }
            // An edit to a suspended module is accepted only when the change set includes status.
            if (currentBean.has("status") && "suspended".equals(CustomModuleUtil.getStatusName(currentBean.getJSONObject("status").getLong("id"))) && diff != null) {
                if(!diff.containsKey("status")){
                    throw new SDPAPIException("custom.suspended.edit", 4001);
                }
            }
            CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
            // The same holds for published modules: any edit without a status change is refused.
            if (diff != null && !diff.containsKey("status") && "published".equals(CustomModuleUtil.getStatusName(currentBean.getJSONObject("status").getLong("id")))) {
                throw new SDPAPIException("custom.draft.operation.denied", 4001);
            }
            if (diff != null && diff.containsKey("status")) {
                // Moving a sub form or sub entity to any status other than published is refused
                // while a SubEntityMapping row still names it as SUB_ENTITY_ID.
                if(!"published".equals(CustomModuleUtil.getStatusName((Long)diff.get("status").getNewValue())) && (CustomModuleConstants.CustomEntityType.SUB_FORM == entityType || CustomModuleConstants.CustomEntityType.SUB_ENTITY == entityType)){
                    Criteria criteria = new Criteria(new Column("SubEntityMapping", "SUB_ENTITY_ID"),currentBean.getId(), QueryConstants.EQUAL);
                    DataObject dataObject = DataAccessUtil.getInstance().get("SubEntityMapping", criteria);
                    if(!dataObject.isEmpty()){
                        throw new SDPAPIException("custom.sub_entity.delete.restrict", 4001);
                    }
                }
            }
            // A missing sub_entities key is treated as an empty array, so the loops and limits
            // below see zero entries.
            JSONArray subEntityArray = currentBean.has("sub_entities") ? currentBean.getJSONArray("sub_entities") : new JSONArray();
            int subEntityLen = subEntityArray.length();
            // Each entry here is cast to SubEntityBean, so entries must already be of that type.
            // The target module is resolved by id when one is present, otherwise by name.
            if (CustomModuleConstants.CustomEntityType.SUB_ENTITY == entityType || CustomModuleConstants.CustomEntityType.WEB_TAB == entityType) {
                for (int i = 0; i < subEntityLen; i++) {
                    SubEntityBean subEntityBean = (SubEntityBean) subEntityArray.getJSONObject(i);
                    SDModuleDetail subModuleDetail = null;
                    if (subEntityBean.getSubEntityID() != null) {
                        subModuleDetail = CustomModuleUtil.getModuleDetails(subEntityBean.getSubEntityID());
                    } else {
                        subModuleDetail = CustomModuleUtil.getModuleDetails(subEntityBean.getSubEntityName());
                    }
                    // A sub entity module may not contain another sub entity.
                    if (CustomModuleConstants.CustomEntityType.SUB_ENTITY == entityType && CustomModuleConstants.CustomEntityType.SUB_ENTITY == subModuleDetail.getCustomEntityType()) {
                        throw new SDPAPIException("custom.sub_entity.not_allowed", 4001, "sub_entities");
                    }
                    // For an attachment target, the entry's name and singular name are rewritten
                    // to the fixed values attachments and attachment.
                    if(subModuleDetail.getName().equals("attachment")){
                        subEntityBean.put("name", "attachments");
                        subEntityBean.put("singular_name", "attachment");
                    }
                }
            } else if (CustomModuleConstants.CustomEntityType.SUB_FORM == entityType && !subEntityArray.isEmpty()) {
                throw new SDPAPIException("custom.sub_form.not_allowed", 4001, "sub_entities");
            } else if (CustomModuleConstants.CustomEntityType.CONFIGURATION == entityType && (subEntityArray.length() > 1 || (subEntityArray != null && !subEntityArray.isEmpty() && !subEntityArray.getJSONObject(0).getString("name").contains("attachment")))) {
                throw new SDPAPIException("custom.configuration.sub_entity.restrict", 4001, "sub_entities");
            }

            // Counts how many entries resolve to sub forms and how many to sub entities. Entries
            // whose module is not resolved, or is of another type, count toward neither.
            int subFormCount = 0, subEntityCount = 0;
            for (int i = 0; i < subEntityLen; i++) {
                SDModuleDetail sdmodule = null;
                JSONObject subEntityObj = subEntityArray.getJSONObject(i);

                // An entry with an id is an existing mapping. Its module comes from sub_entity
                // when given, otherwise from the SubEntityMapping row whose MAPPING_ID equals that
                // id. A new entry is resolved only through sub_entity.
                if (subEntityObj.has("id")) {
                    if (subEntityObj.has("sub_entity")) {
                        sdmodule = CustomModuleUtil.getModuleDetails(subEntityObj.getJSONObject("sub_entity").getLong("id"));
                    } else {
                        Criteria crit = new Criteria(new Column("SubEntityMapping", "MAPPING_ID"), subEntityObj.getLong("id"), QueryConstants.EQUAL);
                        Row row = DataAccessUtil.getInstance().get("SubEntityMapping", crit).getFirstRow("SubEntityMapping");
                        sdmodule = CustomModuleUtil.getModuleDetails(row.getLong("SUB_ENTITY_ID"));
                    }
                } else if (subEntityObj.has("sub_entity")) {
                    sdmodule = CustomModuleUtil.getModuleDetails(subEntityObj.getJSONObject("sub_entity").getLong("id"));
                }
                if (sdmodule != null && sdmodule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) {
                    subFormNames.add(subEntityObj.getString("name"));
                    subFormCount++;
                } else if (sdmodule != null && sdmodule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY) {
                    subEntityCount++;
                }
            }
            // Six sub forms or eleven sub entities fail. The sub form limit is checked first, so
            // when both limits are exceeded only the sub form error is reported.
            if (subFormCount > 5) {
                throw new SDPAPIException("custom.subForm.limit", 4001);
            } else if (subEntityCount > 10) {
                throw new SDPAPIException("custom.subEntity.limit", 4001);
            }

            // Only the first element of layouts is validated, and with no layouts every remaining
            // check is skipped.
            Layout layout = currentBean.has("layouts") && currentBean.getJSONArray("layouts").length() > 0? Layout.parse(currentBean.getJSONArray("layouts").getJSONObject(0)) : null;

            if (layout != null) {
                // existingEntity is looked up again by the full name unless name is null, in which
                // case the value from the add checks above is kept.
                if(!currentBean.isNull("name")) {
                    existingEntity = Entity.getByName(currentBean.getString("name"));
                }
                // A layout must carry fields, both before and after trimming against the existing
                // entity.
                if(layout.getFields().isEmpty()) {
                    throw new SDPAPIException("custom.section.fields", 4001);
                }
                if(existingEntity != null && !layout.getFields().isEmpty()){
                    List<LayoutField> fields = layout.getFields();
                    // Drop layout fields the existing entity doesn't define
                    int i = 0;
                    // After a removal, the index steps back by one (or stays at 0) and the loop
                    // continues, so the element that moved into the removed slot is still checked.
                    // For example, with fields a, x, b where x is unknown, x is removed at index
                    // 1, i becomes 0, and b is then reached at index 1.
                    while (i < fields.size()) {
                        if(EntityFields.getFieldByName(existingEntity, fields.get(i).getName()) == null){
                            fields.remove(i);
                            if(i > 0){
                                i--;
                            }else {
                                i = 0;
                            }
                            continue;
                        }
                        i++;
                    }
                    if(fields.isEmpty()){
                        throw new SDPAPIException("custom.section.fields", 4001);
                    }
                }
                // A sub form layout may have only one section and at most ten fields.
                if (layout.getSections() != null && CustomModuleConstants.CustomEntityType.SUB_FORM == entityType) {
                    if(layout.getSections().size() > 1){
                        throw new SDPAPIException("custom.subForm.section.limit", 4001);
                    }
                    else if(layout.getFields().size() > 10){
                        throw new SDPAPIException("sdp.admin.udf.max.limit", 4001);
                    }
                }
                String primaryField = null;
                List<LayoutField> layoutFields = layout.getFields();
                List<LayoutSection> sections = layout.getSections();
                for(LayoutSection section : sections){
                    // A sub form section with no name, or the name -1, takes the module's
                    // display_plural_name.
                    if (CustomModuleConstants.CustomEntityType.SUB_FORM == entityType && (section.getName() == null || section.getName().equals("-1")) && currentBean.getString("display_plural_name") != null) {
                        section.setName(currentBean.getString("display_plural_name"));
                    }
                    // Each referrer toggles its name in subFormNames: a name already present is
                    // removed and any other is added. With sub forms A and B and a referrer of
                    // only A, B remains; with referrers A, B and C, C remains. Either case is
                    // rejected below, so each sub form needs exactly one referring section.
                    if(section.getReferrer() != null && subFormNames.contains(section.getReferrer())){
                        subFormNames.remove(section.getReferrer());
                    }else if(section.getReferrer() != null && !subFormNames.contains(section.getReferrer())){
                        subFormNames.add(section.getReferrer());
                    }
                }
                if(!subFormNames.isEmpty()){
                    throw new SDPAPIException(4001, "sub_entity");
                }
                // The first field flagged primary wins and later ones are unflagged, so at most
                // one primary field remains.
                for (LayoutField layoutField : layoutFields) {
                    if (layoutField.isPrimary()) {
                        if (primaryField == null) {
                            primaryField = layoutField.getName();
                        } else {
                            layoutField.setPrimaryField(false);
                        }
                    }
                }
                // Every type except sub form must have a primary field. The chosen name, which may
                // be null for a sub form, is then written to primary_field in the bean.
                if (primaryField == null && CustomModuleConstants.CustomEntityType.SUB_FORM != entityType) {
                    throw new SDPAPIException("custom.primaryField.alert", 4001);
                }
                currentBean.put("primary_field",primaryField);

                // When a configuration module's primary field changes, every existing instance
                // must already hold a value in the new field. A module with no instances has none
                // to check.
                if(apiRequest.operation.equals(EntityOperation.UPDATE) && CustomModuleConstants.CustomEntityType.CONFIGURATION == entityType){
                    // The previous primary field is read from the stored EntityDefinition row, and
                    // nothing is checked when it is null or unchanged.
                    Criteria entityCrit = new Criteria(new Column("EntityDefinition", "ENTITY_ID"), currentBean.getId(), QueryConstants.EQUAL);
                    String oldPrimaryField = DataAccessUtil.getInstance().get("EntityDefinition", entityCrit).getFirstRow("EntityDefinition").getString("PRIMARY_FIELD");
                    if(oldPrimaryField!=null && !oldPrimaryField.equals(primaryField)){
                        Field field = EntityFields.getFieldByName(Entity.getByName(currentBean.getString("name")),primaryField);
                        Long entityId = currentBean.getId();
                        List<Long> instanceIds = new ArrayList<>();

                        Criteria criteria = new Criteria(new Column("CustomModuleInstance", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
                        DataObject dobj = DataAccessUtil.getInstance().get("CustomModuleInstance", criteria);
                        // Returning here skips only the instance check, which is the last step of
                        // the method.
                        if(dobj.isEmpty()){
                            return isValid;
                        }

                        // Instance ids gathered here scope the count query for fields stored
                        // outside CustomModuleInstance.
                        Iterator<Row> rows = dobj.getRows("CustomModuleInstance");
                        rows.forEachRemaining(row ->{
                            instanceIds.add(row.getLong("INSTANCE_ID"));
                        });

                        // When the new field lives in CustomModuleInstance itself, the fetched
                        // rows are filtered in memory for a null TITLE, and any match is treated
                        // as an instance without a value.
                        if(field.getTableName().equals("CustomModuleInstance")){
                            criteria = criteria.and(new Criteria(new Column("CustomModuleInstance", "TITLE"), null, QueryConstants.EQUAL));
                            DataObject dob1 = dobj.getDataObject("CustomModuleInstance", criteria);
                            if(!dob1.isEmpty()){
                                throw new SDPAPIException("custom.invalid.primaryField", 4001);
                            }
                        }else {
                            // Otherwise, the field's table is counted for rows whose identifier is
                            // one of the instance ids and whose column is not null. With 4
                            // instances and only 3 filled, the count of 3 differs from 4 and the
                            // change is refused.
                            criteria = new Criteria(new Column(field.getTableName(), field.getEntity().getIdentifierField().getColumnName()), instanceIds.toArray(), QueryConstants.IN);
                            criteria = criteria.and(new Criteria(new Column(field.getTableName(), field.getColumnName()), null,QueryConstants.NOT_EQUAL));

                            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(field.getTableName()));

                            selectQuery.setCriteria(criteria);
                            selectQuery.addSelectColumn(new Column(field.getTableName(),field.getEntity().getIdentifierField().getColumnName()).count());
                            Long count = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
                            if(count != instanceIds.size()){
                                throw new SDPAPIException("custom.invalid.primaryField", 4001);
                            }
                        }


                    }
                }


            }
        }
        // Reached on success or when the parent's validation failed; in both cases the parent's
        // result is returned.
        return isValid;
    }

    /**
     * Calls the parent first, then fills in and checks status and permission directly in
     * currentBean.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        super.preProcess(diff, currentBean);
        CustomModuleConstants.CustomEntityType entityType = CustomModuleConstants.CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
        if (currentBean.isNull("status")) {
            // A module without a status gets the entity_status with id 1 as its default.
            EntityBeanObject statusBean = EntityBeanUtil.getTempObject("entity_status", 1l);
            currentBean.put("status", statusBean);
        }
        if(CustomModuleConstants.CustomEntityType.SUB_ENTITY == entityType || CustomModuleConstants.CustomEntityType.SUB_FORM == entityType){
            // Sub entity and sub form modules never keep a permission; it is set to JSON null.
            currentBean.put("permission", JSONObject.NULL);
        }
        else if((!currentBean.has("layouts") || currentBean.getJSONArray("layouts").length() == 0 || !currentBean.has("permission")) && currentBean.getEntityBeanObject("status").getString("internal_name").equals("published")){
            throw new SDPAPIException("custom.publish.denied", 4001, "status");
        }
    }

}
