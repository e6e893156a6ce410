/*
 * Handles custom widget API requests: it refuses everything while the feature is off, checks
 * uploaded zip packages before passing an add to the generic admin handler, and returns the parsed
 * manifest of a package the user uploaded earlier. The upload check walks the zip entries. It
 * stops on the first file whose extension is not allowed and requires a root-level
 * plugin-manifest.json that parses as JSON. Authorization runs the widget-specific checks before
 * the parent's role checks, and audit entries gain the widget's name and ID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.CustomWidgetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomWidgetHandler extends AdminEntityHandler{
    
    public static final Logger CUSTOM_WIDGETLOGGER = Logger.getLogger(CustomWidgetHandler.class.getName());
    private static final String UPLOAD_OPERATION_NAME = "upload";
    /**
     * Used with matches(), so the whole extension must equal one of these, case-sensitively: "js"
     * passes, while "JS", "jsx" or an entry with no extension (giving "") fails.
     */
    private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("csv|js|html|png|htm|css|json|txt|docx|woff|ttf|less|svg");
    private static final String GET_MANIFEST = "manifest";
    
    public CustomWidgetHandler(Entity entity){
        super(entity);
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception{
        EntityOrRelationshipResponse er = null;
        if (!CustomWidgetUtil.getInstance().isCustomWidgetEnabled())
        {
            throw new SDPAPIException(4002);
        }
        else if (apiRequest.operation.equals(EntityOperation.ADD) && UPLOAD_OPERATION_NAME.equals(apiRequest.convenienceOperationName)){
                InputData inputdata = apiRequest.inputData;
                // Only the first uploaded file is inspected. An empty list skips the block and
                // ends at the not-found exception below.
                if (inputdata.getFileList().size()>0) {
                    List<UploadedFileItem> fileList =inputdata.getFileList();
                    UploadedFileItem uploadedFileItem = fileList.get(0);
                    // Try-with-resources closes the zip on every exit, including the exceptions
                    // thrown from inside the loop.
                    try (ZipFile zip = new ZipFile(uploadedFileItem.getUploadedFile().getCanonicalPath())) {
                        Enumeration e=zip.entries();
                        boolean manifestFound = false;
                        while(e.hasMoreElements()){     
                            ZipEntry entry =(ZipEntry) e.nextElement();
                            if (!entry.isDirectory()) {
                                String extension = FilenameUtils.getExtension(entry.getName());
                                // One disallowed entry rejects the whole package, even if the
                                // manifest has already been seen.
                                if (!PACKAGE_NAME_PATTERN.matcher(extension).matches()) {
                                    CUSTOM_WIDGETLOGGER.log(Level.INFO,"Invalid file extension found .{0}",new Object[]{extension});
                                    throw new  SDPAPIException("customwidget.unsupported.file",4001);
                                }
                                // Compares the full entry path, so only a manifest at the zip root
                                // counts. "widget/plugin-manifest.json" would not, unlike the
                                // base-name match in the manifest lookup.
                                if (entry.getName().equals("plugin-manifest.json")) {
                                    StringBuilder out= getTxtFiles(zip.getInputStream(entry));
                                    JSONObject responseObj = new JSONObject();
                                    try {
                                        // Parsing acts only as a validity check here: malformed
                                        // JSON becomes a manifest error instead of a generic
                                        // failure.
                                        responseObj = new JSONObject(out.toString());
                                    } catch (Exception ex) {
                                        throw new  SDPAPIException("customwidget.manefiest.error",4001);
                                    }
                                   manifestFound = true;
                                }

                            }
                        }
                        // The generic add runs only after every entry is checked and a root manifest has parsed.
                        if (manifestFound) {
                            return super.handleOperation(apiRequest);
                        }
                    }
                }
                
            // Reached when no file was uploaded or the zip held no root manifest.
            throw new  SDPAPIException("customwidget.file.notfound",4001);
        }
        else if (GET_MANIFEST.equals(apiRequest.convenienceOperationName)){ 
            er = new EntityOrRelationshipResponse("custom_widgets", false);
            try {
                InputData inputdata = apiRequest.inputData;
                // The first value of the file_id parameter is taken as the attachment ID, and the
                // temporary file is looked up for the requesting user under the custom_widget
                // category.
                String[] file_id = inputdata.getParams().get("file_id");
                File uploaded_file = AttachmentUtil.getInstance().getUploadedTmpFile(Long.valueOf(file_id[0]), apiRequest.userId,"custom_widget",false);
                try (ZipFile zip = new ZipFile(uploaded_file)) {
                    Enumeration e=zip.entries();
                    while(e.hasMoreElements()){     
                        ZipEntry entry =(ZipEntry) e.nextElement();
                        if (!entry.isDirectory()) {
                            // Uses the base name, so a manifest in any folder matches. The first
                            // one in the zip's entry order is returned.
                            String name = FilenameUtils.getName(entry.getName());
                            if (name.equals("plugin-manifest.json")) {
                                StringBuilder out= getTxtFiles(zip.getInputStream(entry));
                                JSONObject responseObj = new JSONObject();
                                try {
                                    responseObj = new JSONObject(out.toString());
                                } catch (Exception ex) {
                                    // A malformed manifest is reported as a failure message inside
                                    // a normal response, not thrown.
                                    EntityMessages em = new EntityMessages();
                                    em.addFailure(new  SDPAPIException("customwidget.manefiest.error",4001));
                                    er.addMessages(em);
                                    return  new APIResult(er) ;
                                }
                                // On success the parsed manifest becomes the response data, with
                                // an empty message set.
                                er.setData(responseObj);
                                EntityMessages em = new EntityMessages();
                                er.addMessages(em);
                                return new APIResult(er);
                            }
                        }
                     }
                }
            } catch (SDPAPIException e) {
                // Any SDPAPIException from the lookup is turned into the same manifest error
                // response.
                EntityMessages em = new EntityMessages();
                em.addFailure(new  SDPAPIException("customwidget.manefiest.error",4001));
                er.addMessages(em);
                return  new APIResult(er) ;
            }
         }
        
        // All other operations end here, as does a manifest request whose package contains no
        // manifest.
        return super.handleOperation(apiRequest);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
        // The widget permission check must pass for every operation before any other rule applies.
        if(!CustomWidgetUtil.getInstance().isCustomWidgetsAuthorized(apiRequest)){
            return false;
        }
        
        if(apiRequest.operation.equals(EntityOperation.GET)){
            // With a context parameter, a GET is decided only by whether the user may use the
            // parent custom app at that location, and the parent's role check is skipped.
            if(apiRequest.inputData.getContextParam()!=null)
            {
                long custom_app_id =apiRequest.navigationInfo.getParentId();
                String location = apiRequest.inputData.getContextParam();
                return CustomWidgetUtil.getInstance().isUserAllowed(CustomWidgetUtil.getInstance().getCustomApp(custom_app_id),location);
            
            }
            else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                return false;
            }
        }
        return super.isAuthorized(info, definedRoles, beanObj, apiRequest);
    }
    
    
    /**
     * Joins lines without separators, so "{\n\"a\":1\n}" becomes "{\"a\":1}". This is harmless for
     * JSON but drops line breaks inside any multi-line string. It decodes with the platform
     * default charset, and on a read error it prints the trace and returns the text read so far.
     */
    private static StringBuilder getTxtFiles(InputStream inputStream){
        StringBuilder out = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            while((line=reader.readLine())!=null){
                out.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }
    
    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Extra fields are added only when the parent produces log info. A widget named Survey
        // with ID 12 gives the message "Name: Survey, ID: 12", and sub_module is set to "Custom
        // Widget" (this overwrites any message or sub_module values the parent already set).
        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        if (sysLogInfo != null) {
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("Name: ")
                    .append(resultJSON.optString("name"))
                    .append(", ");
            messageBuilder.append("ID: ")
                    .append(resultJSON.getId());
            String message = messageBuilder.toString();
            sysLogInfo.put("message", message);
            sysLogInfo.put("sub_module", "Custom Widget");
        }
        return sysLogInfo;
    }
}
