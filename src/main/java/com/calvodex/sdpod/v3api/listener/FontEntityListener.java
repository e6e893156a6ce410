/*
 * Keeps uploaded font files on disk, a generated stylesheet of @font-face rules and the admin
 * theme's font family in line with font records after they are added, updated or deleted. When an
 * uploaded font is added, its temporary upload is copied to custom/font/<record id>/ under the
 * server root. When an uploaded font is updated or deleted, fontStyleUpdate rebuilds
 * custom_font.css from every enabled uploaded font. When a rename or delete affects the style the
 * admin theme uses, updatetoGlobalpersonalizeTable writes the new style, or the "Roboto, Arial"
 * fallback, into global config, the theme CSS and the GlobalPersonalize row.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.util.CSSUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FontEntityListener implements EntityListener {

    private static Logger logger = Logger.getLogger(FontEntityListener.class.getName());

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {

        // For adds, the type is read from the request input's "fonts" object rather than from the
        // saved bean, and only "newfontfile" entries bring a file to copy.
        if (event.request.operation.equals(EntityOperation.ADD)) {

            JSONObject inputJSON = event.request.inputData.getInputJSON();
            JSONObject fontfilepath = inputJSON.getJSONObject("fonts");

            if ("newfontfile".equals(fontfilepath.getString("type"))) {

                // font_file.id is the attachment id of the upload. The new record's id names the
                // target directory and is stripped of traversal characters, so it stays one level
                // below custom/font.
                String fontattachid = event.new_beanobj.getJSONObject("font_file").get("id").toString();

                String newfileid = SecurityUtil.getInstance().removeDirectoryTraversalChars(event.new_beanobj.getString("id"));
                // getFileAttachmentPath returns null when the attachment lookup throws or returns
                // no data.
                String filePath = getFileAttachmentPath(Long.parseLong(fontattachid));
                String absfilePath = AttachmentUtil.getInstance().getAbsolutePath(filePath);
                // Both paths are canonicalised before the prefix test, so ".." segments and
                // symbolic links are resolved first. For example, with root /opt/sd, the
                // attachment /opt/sd/files/../x.ttf becomes /opt/sd/x.ttf and passes the test.
                String sdpHomePath = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
                String canonicalFilePath = new File(absfilePath).getCanonicalPath();

                // Only copy the font when the attachment lies inside the server home
                if (canonicalFilePath.startsWith(sdpHomePath)) {

                    String fontattachname = event.new_beanobj.getJSONObject("font_file").getString("name");

                    fontattachname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontattachname);

                    // The copy source is the temporary upload looked up by attachment id,
                    // requesting user and the "fonts" module, not the canonical path checked
                    // above.
                    File fileisSecureFileExist = AttachmentUtil.getInstance().getUploadedTmpFile(new Long(fontattachid), new Long(event.request.userId.longValue()), "fonts", false);
                    File file = fileisSecureFileExist;

                    // With id 42 and the file name "Lato.ttf" this gives
                    // <root>/custom/font/42/Lato.ttf, which fontStyleUpdate later serves as the
                    // URL /custom/font/42/Lato.ttf.
                    String newFilePath = sdpHomePath + File.separator + "custom" + File.separator + "font" + File.separator + newfileid + File.separator + fontattachname;

                    File mfile = new File(newFilePath);
                    File dir = mfile.getParentFile();
                    // The per-font directory is new for each record id, so it has to exist before
                    // copyFile writes into it.
                    dir.mkdirs();

                    FileUtils.copyFile(file, mfile);
                    AttachmentUtil.getInstance();
                    // The temporary upload is removed only after the copy has finished. If
                    // copyFile throws, the exception leaves the method and the temporary file is
                    // kept.
                    AttachmentUtil.deleteTmpFile(fileisSecureFileExist);
                }
            }
        }

        // On any update to an uploaded font the stylesheet is rebuilt, so enabling, disabling or
        // renaming a font reaches custom_font.css.
        if (event.request.operation.equals(EntityOperation.UPDATE)) {
            if ("newfontfile".equals(event.new_beanobj.getString("type"))) {
                fontStyleUpdate(event);
            }
            if ("newfontfile".equals(event.new_beanobj.getString("type")) || "osfonts".equals(event.new_beanobj.getString("type"))) {
                String newfontname = event.new_beanobj.getString("name");
                String oldfontname = event.old_ro_beanobj.getString("name");

                // The theme font follows only when the name changed, the style changed and the old
                // style is the one the admin theme currently uses. For example, if the old style
                // "Lato" is the stored theme font and the new style is "Lato Pro", the theme
                // switches to "Lato Pro".
                if (!newfontname.equals(oldfontname)) {
                    String newfontstyle = event.new_beanobj.getString("style");
                    String oldfontstyle = event.old_ro_beanobj.getString("style");
                    String storedThemeFont = CSSUtil.getInstance().getAdminSetFontFamily();

                    if (storedThemeFont.equals(oldfontstyle) && !newfontstyle.equals(oldfontstyle)) {
                        updatetoGlobalpersonalizeTable(event.new_beanobj.getString("style"));
                    }
                }
            }
        }

        // Deletes read everything from the read-only old bean, because the record no longer
        // exists.
        if (event.request.operation.equals(EntityOperation.DELETE)) {
            if ("newfontfile".equals(event.old_ro_beanobj.getString("type"))) {

                String fontid = event.old_ro_beanobj.getString("id");
                String fontname = event.old_ro_beanobj.getString("filename");
                fontname = SecurityUtil.getInstance().removeDirectoryTraversalChars(fontname);
                String fontDirpath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "font" + File.separator + fontid;
                String fontFilepath = fontDirpath + File.separator + fontname;

                // The file is removed first and then its per-font directory. After that, the
                // stylesheet is rebuilt from the font list.
                CommonUtil.getInstance().deleteFile(fontFilepath);
                CommonUtil.getInstance().deleteFile(fontDirpath);
                fontStyleUpdate(event);
            }

            if ("newfontfile".equals(event.old_ro_beanobj.getString("type")) || "osfonts".equals(event.old_ro_beanobj.getString("type"))) {
                String storedThemeFont = CSSUtil.getInstance().getAdminSetFontFamily();
                String oldfontstyle = event.old_ro_beanobj.getString("style");

                // When the deleted font was the theme font, the theme falls back to the "Roboto,
                // Arial" stack.
                if (storedThemeFont.equals(oldfontstyle)) {
                    updatetoGlobalpersonalizeTable("Roboto, Arial");
                }
            }
        }
    }

    /**
     * Writes one font style to three places: the global config key font-family under "rta", the
     * "theme_settings" UI customization (which is then re-applied as CSS), and the DATA JSON of
     * the GlobalPersonalize row keyed "theme_settings".
     */
    public void updatetoGlobalpersonalizeTable(String fontstyle) throws Exception {

        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("font-family", "rta", fontstyle);
        JSONObject themeset = CSSUtil.getInstance().getUICustomization("theme_settings");
        themeset.put("font_family", fontstyle);
        CSSUtil.getInstance().applyCustomizedCssSettings(themeset);

        new SelectQueryImpl(new Table("GlobalPersonalize"));

        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", QueryConstants.EQUAL);

        DataObject personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);

        Row personalizeRow = null;

        // If no GlobalPersonalize row exists for theme_settings, only the config and the CSS
        // change, and no row is created.
        if (personalizeDataDO.containsTable("GlobalPersonalize")) {
            personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            JSONObject data = new JSONObject();

            if (personalizeRow != null) {
                // The stored DATA is parsed and only font_family is replaced, so the other theme
                // settings in that JSON are kept.
                data = new JSONObject(personalizeRow.getString("DATA"));
                data.put("font_family", fontstyle);
                personalizeRow.set("DATA", data);
                personalizeDataDO.updateRow(personalizeRow);
                DataAccessUtil.getInstance().update(personalizeDataDO);
            }
        }
    }

    public void fontStyleUpdate(EntityEvent event) throws Exception {

        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100);

        JSONObject search_criteria = new JSONObject();
        // The filter is: type contains "newfontfile" AND is_enabled equals true. OS fonts get no
        // @font-face rule.
        search_criteria.put("field", "type").put("value", "newfontfile").put("condition", "contains");

        search_criteria.put("children", new JSONArray().put(new JSONObject().put("field", "is_enabled").put("value", true).put("condition", "eq").put("logical_operator", "and")));

        list_info.put("search_criteria", search_criteria);

        APIResult fontapiResult = SDPAPIUtil.invokeListAPICall("fonts", list_info, null, null, true, false).result;

        if (fontapiResult.er.getFinalStatus() == MessageType.SUCCESS) {
            String cssStyle = new String();
            JSONArray fontdata = fontapiResult.getResultJSON(EntityOperation.GET).optJSONArray("fonts");

            for (int i = 0; i < fontdata.length(); i++) {
                String fontid = fontdata.getJSONObject(i).getString("id");
                String fontname = fontdata.getJSONObject(i).getString("name");
                String attachname = fontdata.getJSONObject(i).getString("filename");

                String fonttype = "";
                int fontnameindex = attachname.lastIndexOf(".");
                fonttype = attachname.substring(fontnameindex);

                // The format defaults to "truetype" for any extension other than .woff, .woff2 and
                // .otf. The match is case-sensitive, so "A.WOFF" is emitted as truetype.
                String formattype = "truetype";

                if (fonttype.equals(".woff")) {
                    formattype = "woff";
                }

                if (fonttype.equals(".woff2")) {
                    formattype = "woff2";
                }

                if (fonttype.equals(".otf")) {
                    formattype = "opentype";
                }

                // For id 42, name "Lato" and file "Lato.woff2" this yields @font-face {
                // font-family: 'Lato'; src: url('/custom/font/42/Lato.woff2') format('woff2'); ...
                // }.
                String styleString = "@font-face { font-family: '" + fontname + "'; src: url('/custom/font/" + fontid + "/" + attachname + "') format('" + formattype + "'); font-weight: normal; font-style: normal;}";

                cssStyle = cssStyle + styleString;
            }

            String stylePath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator + "custom_font.css";
            CommonUtil.getInstance().writeFile(stylePath, cssStyle, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator);
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("timestamp", "UI", "" + System.currentTimeMillis());
        }
    }

    /**
     * Fetches the attachment through the get API and returns its "path". Any exception is printed
     * and null is returned, and null is also returned when the API gives no data.
     */
    private String getFileAttachmentPath(Long attachId) throws Exception {
        String attachPath = null;
        try {
            APIResult apiResult = SDPAPIUtil.invokeGetAPI("attachment", attachId, null, null, false, false, false, null).result;
            JSONObject attachmentDetails = (JSONObject) apiResult.er.getData();
            if (attachmentDetails != null) {
                attachPath = attachmentDetails.getString("path");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attachPath;
    }

}
