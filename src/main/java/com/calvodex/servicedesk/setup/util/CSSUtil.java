package com.calvodex.servicedesk.setup.util;

import java.io.File;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

/**
 * The look of the web client: the theme settings kept in GlobalPersonalize, the font family the
 * administrator set (GlobalConfig rta/font-family), and the theme's stylesheet at the server home
 * (custom/style/custom_theme.css).
 */
public class CSSUtil {

	private static final CSSUtil INSTANCE = new CSSUtil();

	public static CSSUtil getInstance() {
		return INSTANCE;
	}

	/** The font family of the theme; "Roboto, Arial" where none is set. */
	public String getAdminSetFontFamily() throws Exception {
		String family = GlobalConfigUtil.getInstance().getGlobalConfigValue("font-family", "rta");
		return family == null ? "Roboto, Arial" : family;
	}

	/** The customization of the key (GlobalPersonalize DATA); empty where there is none. */
	public JSONObject getUICustomization(String key) throws Exception {
		Object data = DataAccessUtil.getInstance().get("GlobalPersonalize", new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL))
				.getFirstValue("GlobalPersonalize", "DATA");
		return data == null ? new JSONObject() : new JSONObject(data.toString());
	}

	/** Writes the theme's stylesheet from the settings. */
	public void applyCustomizedCssSettings(JSONObject themeSettings) throws Exception {
		String dir = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "style" + File.separator;
		CommonUtil.getInstance().writeFile(dir + "custom_theme.css", "body { font-family: " + themeSettings.optString("font_family", "Roboto, Arial") + "; }", dir);
	}
}
